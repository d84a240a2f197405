/*
 * Gives the web page biometric checks. "support" synchronously returns a numeric status describing
 * biometric hardware, enrolment and credential availability. "auth" starts a biometric prompt, and
 * its outcome is returned by calling a JavaScript function by name. authenticate stores the
 * callback name in a field, and callback reads it later, so results always go to the name from the
 * most recent auth call. When the user picks the password path with useSysPwd true, the device
 * credential screen is started with startActivityForResult, and its result goes to the activity
 * rather than to these callbacks.
 */
package org.syvarel.hybridx.handler;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import org.json.JSONObject;
import org.syvarel.hybridx.HybridViewBridge;
import org.syvarel.hybridx.R;
import org.syvarel.hybridx.views.biometric.BiometricAuth;

public class SecurityManager extends NativeHandler {

    private final static String TAG = "SecurityManager";

    /**
     * This field is overwritten by each authenticate call and read by every callback.
     */
    private String callbackName; // callback to web handler

    public SecurityManager(Activity activity, WebView webView, HybridViewBridge.BridgeHost host) {
        super(activity, webView, host);
    }

    @Override
    public void asyncHandle(String methodName, JSONObject params) {
        if (params == null) {
            return;
        }

        if ("auth".equals(methodName)) {
            boolean useSystemPassword = params.optBoolean("useSysPwd");
            String callback = optCallback(params, "callback");
            authenticate(useSystemPassword, callback);
        }
    }

    @Override
    public String syncHandle(String methodName, JSONObject params) {
        if ("support".equals(methodName)) {
            return "" + checkSupport();
        }

        return null;
    }

    /**
     * check whether the biometric authentication is available on this device
     *
     * @return checkCode: 0:no page attached, 2:biometric auth available, 3:no hardware, 4:no biometric features,
     * 5:default (also when credentials are not supported), 6:credential not enrolled
     */
    private int checkSupport() {
        Log.d(TAG, "support");

        int checkCode = 0;// no page attached
        if (webView == null || activity == null) {
            return checkCode;
        }

        // The checks run in order, and the first failing one sets the code. For example, hardware
        // present with nothing enrolled gives 4. Passing every check gives 2. An exception keeps
        // 5, as does a failed isCredentialSupported check. The probe always passes true to create,
        // whatever a later auth call uses.
        checkCode = 5;// default code
        try {
            BiometricAuth biometricAuth = BiometricAuth.create(activity, true);
            if (!biometricAuth.isHardwareAvailable()) {
                checkCode = 3;
            } else if (!biometricAuth.hasEnrolledBiometrics()) {
                checkCode = 4;
            } else if (!biometricAuth.isCredentialSupported()) {
                // keeps the default code 5
            } else if (!biometricAuth.isCredentialEnrolled()) {
                checkCode = 6;
            } else {
                checkCode = 2;
            }
        } catch (Exception e) {
            Log.w(TAG, "support err: " + e.getMessage());
        }

        Log.d(TAG, "support checkCode: " + checkCode);
        return checkCode;
    }

    private void authenticate(final boolean useSystemPassword, String callbackName) {
        Log.d(TAG, "auth callbackName: " + callbackName);
        if (webView == null) {
            return;
        }

        // The name is stored before posting, so a result arriving later still finds it.
        this.callbackName = callbackName;
        webView.post(() -> startBiometricAuth(useSystemPassword));
    }

    private void startBiometricAuth(final boolean useSystemPassword) {
        if (activity == null) {
            return;
        }

        try {
            // When canAuthenticate is false, or create or authenticate throws, the page is
            // immediately told false.
            BiometricAuth biometricAuth = BiometricAuth.create(activity, useSystemPassword);
            if (biometricAuth.canAuthenticate()) {
                biometricAuth.authenticate(new BiometricAuth.BiometricAuthCallback() {
                    @Override
                    public void onCancel() {
                        Log.d(TAG, "onCancel");
                        callback(false);
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.d(TAG, "onError code: " + errorCode + ", reason: " + errorMessage);
                        callback(false);
                    }

                    // A single failed attempt reports nothing to the page. Only cancel, error,
                    // success, or declining the password path send a result.
                    @Override
                    public void onFailed() {
                        Log.d(TAG, "onFailed");
                    }

                    @Override
                    public void onSucceeded() {
                        Log.d(TAG, "onSucceeded");
                        callback(true);
                    }

                    @Override
                    public void onUsePassword() {
                        Log.d(TAG, "onUsePassword useSystemPassword: " + useSystemPassword);
                        // With useSysPwd true, the credential prompt replaces the page callback,
                        // so no callback is sent from here.
                        if (useSystemPassword) {
                            showDeviceCredentialPrompt();
                        } else {
                            callback(false);
                        }
                    }
                });
            } else {
                callback(false);
            }
        } catch (Exception e) {
            Log.w(TAG, "auth err: " + e.getMessage());
            callback(false);
        }
    }

    // Asks for the device PIN, pattern or password instead of a biometric check.
    private void showDeviceCredentialPrompt() {
        // activity is non-null here, because this method is only reached from inside
        // startBiometricAuth after its activity check.
        KeyguardManager keyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager == null) {
            return;
        }

        // Without a secure lock screen, only a long toast is shown, and the page receives no
        // callback.
        if (!keyguardManager.isKeyguardSecure()) {
            String msg = activity.getString(R.string.secure_lock_screen) +
                    "Go to 'Settings -> Security -> Screenlock' to set up a lock screen";
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
        } else {
            // show the authentication screen
            Intent intent = keyguardManager.createConfirmDeviceCredentialIntent(null, null);
            if (intent != null) {
                // Start activity for result with a code of our choice
                activity.startActivityForResult(intent, 2009);
            }
        }
    }

    /**
     * Does nothing when there is no view or when the stored name is null or empty. For example,
     * name "onAuth" with success true runs "javascript:(function(){if(typeof onAuth
     * ==='function'){onAuth('true');}})();". The result arrives as the string 'true' or 'false',
     * and the typeof guard skips the call when no such function exists.
     */
    public void callback(boolean success) {
        if (webView != null && callbackName != null && !callbackName.isEmpty()) {
            String format = "javascript:(function(){if(typeof %s ==='function'){%s('%s');}})();";
            String script = String.format(format, callbackName, callbackName, success);
            Log.d(TAG, "callback script: " + script);
            webView.evaluateJavascript(script, null);
        }
    }

}
