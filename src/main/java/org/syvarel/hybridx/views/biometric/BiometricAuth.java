package org.syvarel.hybridx.views.biometric;

import android.app.Activity;

// SKELETON
public class BiometricAuth {
    public interface BiometricAuthCallback {
        void onSucceeded();
        void onFailed();
        void onError(int code, String message);
        void onCancel();
        void onUsePassword();
    }
    public static BiometricAuth create(Activity activity, boolean useSystemPassword) { return new BiometricAuth(); }
    public boolean isHardwareAvailable() { return false; }
    public boolean hasEnrolledBiometrics() { return false; }
    public boolean isCredentialSupported() { return false; }
    public boolean isCredentialEnrolled() { return false; }
    public boolean canAuthenticate() { return false; }
    public void authenticate(BiometricAuthCallback callback) {}
}
