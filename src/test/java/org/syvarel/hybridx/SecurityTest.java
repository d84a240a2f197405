/*
 * Drives the security module's support and auth calls through a page's bridge, with Robolectric
 * shadows for the keyguard, the biometric manager and the biometric prompt. setUp opens a page and
 * marks both the keyguard and the device secure, so each test starts from a device that offers
 * both. Each test then changes shadow state before the call it checks. Results come back either as
 * the sync call's string or as a call to the callback named in the JSON, read from the last
 * evaluated script.
 */
package org.syvarel.hybridx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.util.ReflectionHelpers;

/** security.support and security.auth played by a page. */
@RunWith(RobolectricTestRunner.class)
public class SecurityTest {
    private HybridActivity page;
    private ShadowKeyguardManager keyguard;

    @Before
    public void setUp() {
        page = TestPages.open("index.html", "{}", "{}");
        // The shadow is kept so a test can switch device security off partway through.
        keyguard = shadowOf(page.getSystemService(KeyguardManager.class));
        keyguard.setIsKeyguardSecure(true);
        keyguard.setIsDeviceSecure(true);
    }

    private ShadowBiometricManager biometrics() {
        // Returns the shadow of the page's BiometricManager, so a test can change what it reports.
        return Shadow.extract(page.getSystemService(BiometricManager.class));
    }

    @Test
    public void supportTellsWhatTheDeviceOffers() {
        // Each later step keeps the earlier shadow changes and alters one more setting. The
        // support string changes with the combined device state.
        assertEquals("2", TestPages.sync(page, "security", "support", "{}"));
        keyguard.setIsDeviceSecure(false);
        assertEquals("6", TestPages.sync(page, "security", "support", "{}"));
        biometrics().setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED);
        assertEquals("4", TestPages.sync(page, "security", "support", "{}"));
        biometrics().setAuthenticatorType(0);
        biometrics().setCanAuthenticate(false);
        assertEquals("3", TestPages.sync(page, "security", "support", "{}"));
    }

    @Test
    public void authAnswersTheCallback() {
        // auth shows a prompt and answers only when the prompt ends. The shadow ends the current
        // session, and idling runs the posted answer: true on success, false on the lockout error.
        TestPages.async(page, "security", "auth", "{\"callback\":\"cb\"}");
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        TestPages.idle();
        assertTrue(TestPages.lastJs(page).contains("cb('true')"));
        TestPages.async(page, "security", "auth", "{\"callback\":\"cb2\"}");
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "locked");
        TestPages.idle();
        assertTrue(TestPages.lastJs(page).contains("cb2('false')"));
        // When biometrics cannot authenticate, auth answers false without the test ending any
        // prompt session.
        biometrics().setCanAuthenticate(false);
        TestPages.async(page, "security", "auth", "{\"callback\":\"cb3\"}");
        assertTrue(TestPages.lastJs(page).contains("cb3('false')"));
    }

    /** Presses the prompt's second button, returns its text. */
    private String pressSecondButton() {
        BiometricPrompt prompt = ShadowBiometricPrompt.getCurrentPrompt();
        // The prompt keeps the negative button's listener in a private field. Reflection fetches
        // it so it can be called with the negative button id, as a press would.
        Object button = ReflectionHelpers.getField(prompt, "mNegativeButtonInfo");
        ((DialogInterface.OnClickListener) ReflectionHelpers.getField(button, "listener"))
                .onClick(null, DialogInterface.BUTTON_NEGATIVE);
        TestPages.idle();
        return prompt.getNegativeButtonText().toString();
    }

    @Test
    public void passwordButtonOpensTheCredentialScreen() {
        // With useSysPwd the second button starts the device credential screen for a result, with
        // request code 2009. A RESULT_OK from that screen answers the callback with true.
        TestPages.async(page, "security", "auth", "{\"callback\":\"cb\",\"useSysPwd\":true}");
        assertEquals("使用密码", pressSecondButton());
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(2009, started.requestCode);
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, started.intent.getAction());
        shadowOf(page).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertTrue(TestPages.lastJs(page).contains("cb('true')"));

        // Without useSysPwd the second button is a cancel, and the callback gets false.
        TestPages.async(page, "security", "auth", "{\"callback\":\"cb2\"}");
        assertEquals("取消", pressSecondButton());
        assertTrue(TestPages.lastJs(page).contains("cb2('false')"));
    }
}
