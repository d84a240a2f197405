/*
 * Dialog fragment that runs a fingerprint check through FingerprintManager while it is resumed,
 * and can hand off to the system's confirm-device-credential screen. onResume starts a session
 * with a new CancellationSignal and onPause cancels it, so each resume has its own session. The
 * cancel button, the other-method button, a success and a lockout error each dismiss the dialog
 * and cancel the session. The cancelled flag, together with the signal captured per session in the
 * callback, decides whether an error reaches the screen, while help and failure messages always go
 * to the error TextView.
 */
package org.syvarel.hybridx.views;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import javax.crypto.Cipher;

import org.syvarel.hybridx.R;

/**
 * Dialog that runs fingerprint authentication and can fall back to the device credential screen.
 */
public class FingerprintDialogFragment extends DialogFragment {
    private static final String TAG = FingerprintDialogFragment.class.getSimpleName();

    /**
     * Signal of the running session; it is null when none runs, so a second call to
     * cancelAuthentication does nothing.
     */
    private CancellationSignal cancellationSignal;
    /**
     * Set when this fragment cancels, so the error callback caused by that cancellation is not
     * shown.
     */
    private boolean cancelled;

    private FingerprintManager fingerprintManager;

    private TextView errorText;
    private Cipher cipher;

    private FragmentActivity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the toasts shown from the authentication callbacks.
        activity = getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fingerprintManager = getContext().getSystemService(FingerprintManager.class);
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_fingerprint, container, false);
        errorText = v.findViewById(R.id.error_msg);

        TextView cancel = v.findViewById(R.id.cancel);
        TextView other = v.findViewById(R.id.tv_other);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                cancelAuthentication();
            }
        });

        other.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                cancelAuthentication();
                showDeviceCredentialPrompt();
            }
        });

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        cancelAuthentication();
    }

    @Override
    public void onResume() {
        super.onResume();
        startAuthentication(cipher);
    }

    private void showDeviceCredentialPrompt() {
        // Returns without action when the keyguard service is missing, and only shows a toast when
        // no secure lock screen exists, because there is then no credential to confirm.
        KeyguardManager km = (KeyguardManager) getContext().getSystemService(Context.KEYGUARD_SERVICE);
        if (km == null) {
            return;
        }
        if (!km.isKeyguardSecure()) {
            Toast.makeText(getContext(), "Secure lock screen hasn't set up.\n"
                            + "Go to 'Settings -> Security -> Screenlock' to set up a lock screen",
                    Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = km.createConfirmDeviceCredentialIntent(null, null);
        if (intent != null) {
            // Started through the fragment, so the result comes back to this fragment's
            // onActivityResult with request code 2002.
            startActivityForResult(intent, 2002);
        }
    }

    /**
     * Cancel the running authentication, if any.
     */
    private void cancelAuthentication() {
        // cancelled is set only when a session was running.
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
            cancelled = true;
        }
    }

    /**
     * Start fingerprint authentication
     */
    private void startAuthentication(Cipher cipher) {
        // Reset before the new session so that this session's errors are shown again.
        cancelled = false;
        cancellationSignal = new CancellationSignal();
        // An error of an earlier session, such as its cancellation arriving late, is not shown.
        final CancellationSignal session = cancellationSignal;
        // Flags 0 and a null Handler at the end, so the callbacks are delivered on the main
        // looper.
        fingerprintManager.authenticate(new FingerprintManager.CryptoObject(cipher), cancellationSignal, 0 /* flags */, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                Log.w(TAG, "Error ：" + "errorCode = " + errorCode + ", errString =" + errString);
                // Both checks are needed: cancelled hides errors that follow this fragment's own
                // cancel, and comparing the captured signal with the current one drops an error
                // from an older session after a newer one has started.
                if (!cancelled && session == cancellationSignal) {
                    errorText.setText(errString);
                    // A lockout means too many failed attempts, so the dialog closes and offers
                    // the device credential screen instead.
                    if (errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT) {
                        Toast.makeText(activity, errString, Toast.LENGTH_SHORT).show();
                        dismiss();
                        cancelAuthentication();
                        showDeviceCredentialPrompt();
                    }
                }
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                Log.w(TAG, "Help ：" + "helpCode = " + helpCode + ", helpString =" + helpString);
                // Help messages are shown, but the session keeps running.
                errorText.setText(helpString);
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                Log.w(TAG, "Succeeded ：" + "result = " + result);
                Toast.makeText(activity, "指纹认证成功", Toast.LENGTH_SHORT).show();
                dismiss();
                // The session is already over after a success; cancelling here clears the signal
                // and sets cancelled, so a late error is not shown.
                cancelAuthentication();
            }

            @Override
            public void onAuthenticationFailed() {
                Log.w(TAG, "Failed " + " ");
                // A finger that does not match only updates the text; the same session keeps
                // listening.
                errorText.setText("指纹认证失败，请再试一次");
            }
        }, null);
    }
}
