package org.syvarel.hybridx.views.biometric;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

import org.syvarel.hybridx.R;

/**
 * Biometric check on the platform's BiometricManager and BiometricPrompt (fingerprint checks on
 * API 23 to 28), with the device credential (PIN, pattern or password) looked up on the
 * KeyguardManager.
 */
public class BiometricAuth {

    /**
     * Outcome of {@link #authenticate}.
     */
    public interface BiometricAuthCallback {
        void onSucceeded();

        /** One attempt was not recognised; the prompt stays open. */
        void onFailed();

        void onError(int code, String message);

        /** The user cancelled the prompt. */
        void onCancel();

        /** The prompt's second button was pressed. */
        void onUsePassword();
    }

    private final Activity activity;
    private final boolean useSystemPassword;
    private final KeyguardManager keyguardManager;

    private BiometricAuth(Activity activity, boolean useSystemPassword) {
        this.activity = activity;
        this.useSystemPassword = useSystemPassword;
        this.keyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
    }

    /**
     * @param useSystemPassword the prompt's second button offers the device password instead of
     *                          plain cancel
     */
    public static BiometricAuth create(Activity activity, boolean useSystemPassword) {
        return new BiometricAuth(activity, useSystemPassword);
    }

    /** BiometricManager's answer for a weak (or stronger) biometric, API 29 and up. */
    private int biometricStatus() {
        BiometricManager manager = activity.getSystemService(BiometricManager.class);
        if (manager == null) {
            return BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return manager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK);
        }
        return manager.canAuthenticate();
    }

    @SuppressWarnings("deprecation")
    private FingerprintManager fingerprintManager() {
        return activity.getSystemService(FingerprintManager.class);
    }

    @SuppressWarnings("deprecation")
    public boolean isHardwareAvailable() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            int status = biometricStatus();
            return status != BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE
                    && status != BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE;
        }
        FingerprintManager fingerprint = fingerprintManager();
        return fingerprint != null && fingerprint.isHardwareDetected();
    }

    @SuppressWarnings("deprecation")
    public boolean hasEnrolledBiometrics() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return biometricStatus() == BiometricManager.BIOMETRIC_SUCCESS;
        }
        FingerprintManager fingerprint = fingerprintManager();
        return fingerprint != null && fingerprint.hasEnrolledFingerprints();
    }

    /** The device can ask for its PIN, pattern or password. */
    public boolean isCredentialSupported() {
        return keyguardManager != null;
    }

    /** A PIN, pattern or password is set. */
    public boolean isCredentialEnrolled() {
        return keyguardManager != null && keyguardManager.isDeviceSecure();
    }

    public boolean canAuthenticate() {
        return isHardwareAvailable() && hasEnrolledBiometrics();
    }

    /**
     * Shows the system prompt; its answer comes to the callback on the main thread. Below API 28
     * the platform has no prompt and the callback gets an error.
     */
    public void authenticate(final BiometricAuthCallback callback) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            callback.onError(BiometricPrompt.BIOMETRIC_ERROR_HW_UNAVAILABLE,
                    activity.getString(R.string.security_biometric_unavailable));
            return;
        }
        String button = activity.getString(useSystemPassword ? R.string.security_use_password : R.string.cancel);
        BiometricPrompt prompt = new BiometricPrompt.Builder(activity)
                .setTitle(activity.getString(R.string.security_biometric_title))
                .setNegativeButton(button, activity.getMainExecutor(), (dialog, which) -> callback.onUsePassword())
                .build();
        prompt.authenticate(new CancellationSignal(), activity.getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                callback.onSucceeded();
            }

            @Override
            public void onAuthenticationFailed() {
                callback.onFailed();
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                if (errorCode == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED) {
                    callback.onCancel();
                } else {
                    callback.onError(errorCode, String.valueOf(errString));
                }
            }
        });
    }
}
