/*
 * Exposes native toasts, alerts, confirms, prompts, pick lists and loading indicators to web
 * content, then reports the user's choice back by running JavaScript in the same WebView. Each
 * asyncHandle action reads its arguments and posts the real work to the WebView's UI thread. The
 * show methods build the dialog there, and the invoke helpers turn a button or list tap into a
 * call to a global JavaScript function named by the page. Only the modal loading dialog keeps
 * state between calls, in progressDialog, so a hide call can find the dialog that an earlier show
 * call opened.
 */
package org.syvarel.hybridx.handler;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.syvarel.hybridx.HybridViewBridge;
import org.syvarel.hybridx.R;

public class DialogHandler extends NativeHandler {

    /**
     * The one modal loading dialog currently open, or null. It is written and read only inside
     * posted runnables, so it stays on the UI thread.
     */
    private ProgressDialog progressDialog = null;

    public DialogHandler(Activity activity, WebView webView, HybridViewBridge.BridgeHost host) {
        super(activity, webView, host);
    }

    /**
     * No dialog action returns a value synchronously, so every name yields null here.
     */
    @Override
    public String syncHandle(String name, JSONObject params) {
        return null;
    }

    /**
     * Dispatches on the action name. Any action that needs arguments returns silently when params
     * is null, while showLoading, hideLoading and hideModalLoading take none. Unknown names are
     * ignored.
     */
    @Override
    public void asyncHandle(String name, JSONObject params) {
        if ("toast".equals(name)) {
            if (params == null) {
                return;
            }
            // Any duration other than 1 (0, 2 or a missing key) later becomes a short toast.
            int duration = params.optInt("duration", 0);
            String message = params.optString("message");
            postToast(message, duration);
        } else if ("alert".equals(name)) {
            if (params == null) {
                return;
            }
            String message = params.optString("message");
            String callback = optCallback(params, "callback");
            postAlert(message, callback);
        } else if ("confirm".equals(name)) {
            if (params == null) {
                return;
            }
            String message = params.optString("message");
            String callback = optCallback(params, "callback");
            postConfirm(message, callback);
        } else if ("prompt".equals(name)) {
            if (params == null) {
                return;
            }
            // Prompt style defaults to 1, a single text field prefilled with "text".
            int style = params.optInt("type", 1);
            String text = params.optString("text");
            String callback = optCallback(params, "callback");
            postPrompt(style, text, callback);
        } else if ("choose".equals(name)) {
            if (params == null) {
                return;
            }
            String title = params.optString("title");
            JSONArray items = params.optJSONArray("items");
            String callback = optCallback(params, "callback");
            postChoose(title, items, callback);
        } else if ("showLoading".equals(name)) {
            showLoading();
        } else if ("hideLoading".equals(name)) {
            hideLoading();
        } else if ("showModalLoading".equals(name)) {
            if (params == null) {
                return;
            }
            String message = params.optString("message");
            // optBoolean gives false when the key is missing, so the modal dialog then has no
            // Cancel button.
            boolean cancelable = params.optBoolean("cancelable");
            String callback = optCallback(params, "callback");
            postModalLoading(message, cancelable, callback);
        } else if ("hideModalLoading".equals(name)) {
            postHideModalLoading();
        }
    }

    /**
     * The post helpers queue work on the WebView's UI thread through webView.post, where dialogs
     * and toasts have to be created. They do nothing when there is no WebView.
     */
    private void postModalLoading(String text, boolean cancelable, String callback) {
        if (webView == null) {
            return;
        }
        webView.post(() -> showModalLoading(text, cancelable, callback));
    }

    private void postHideModalLoading() {
        if (webView == null) {
            return;
        }
        webView.post(this::dismissModalLoading);
    }

    private void postToast(String message, int duration) {
        if (webView == null) {
            return;
        }
        webView.post(() -> displayToast(duration, message));
    }

    private void postAlert(String text, String callback) {
        if (webView == null) {
            return;
        }
        webView.post(() -> showAlert(text, callback));
    }

    private void postConfirm(String text, String callback) {
        if (webView == null) {
            return;
        }
        webView.post(() -> showConfirm(text, callback));
    }

    private void postPrompt(int style, String text, String callback) {
        if (webView == null) {
            return;
        }
        webView.post(() -> showPrompt(style, text, callback));
    }

    private void postChoose(String title, JSONArray options, String callback) {
        if (webView == null) {
            return;
        }
        webView.post(() -> showChoose(options, title, callback));
    }

    private void showLoading() {
        if (webView == null) {
            return;
        }
        webView.post(this::doShowLoading);
    }

    private void hideLoading() {
        if (webView == null) {
            return;
        }
        webView.post(this::doHideLoading);
    }

    /**
     * Loading is delegated to the host. Like every UI step here, it is skipped when the activity
     * is gone or finishing, because showing UI on a finishing activity can fail.
     */
    private void doShowLoading() {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        host.showLoading();
    }

    private void doHideLoading() {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        host.hideLoading();
    }

    /**
     * Only one modal dialog exists at a time. A visible one is dismissed before the new one
     * replaces it in the field.
     */
    private void showModalLoading(String text, boolean cancelable, String callback) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle(activity.getString(R.string.widget_alert));
        progressDialog.setMessage(text);
        // Back and outside taps stay disabled; when cancelable is set, a Cancel button is added
        // that calls the callback with no arguments.
        progressDialog.setCancelable(false);
        if (cancelable) {
            progressDialog.setButton(
                    ProgressDialog.BUTTON_NEGATIVE, activity.getString(R.string.cancel),
                    (dialog, which) -> invokeCallbackVoid(callback, dialog, which));
        }
        progressDialog.show();
    }

    /**
     * Clearing the field means a later hide does nothing until another show call opens a new
     * dialog.
     */
    private void dismissModalLoading() {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void displayToast(int duration, String message) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // For example, duration 1 gives LENGTH_LONG and duration 0 gives LENGTH_SHORT.
        int flag = duration == 1 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
        Toast toast = Toast.makeText(activity, message, flag);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * The single button calls cancel rather than dismiss, so both the button and the back key
     * reach the OnCancelListener. The callback is therefore called with no arguments either way.
     */
    private void showAlert(String text, String callback) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.widget_alert));
        builder.setMessage(text);
        builder.setNegativeButton(
                activity.getString(R.string.confirm), DialogHandler::cancelDialog);
        builder.setOnCancelListener(dialog -> invokeCancelCallback(callback, dialog));
        builder.show();
    }

    /**
     * Because the dialog is not cancelable, only the two buttons can close it. They report true
     * for confirm and false for cancel.
     */
    private void showConfirm(String text, String callback) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.widget_confirm));
        builder.setMessage(text);
        builder.setCancelable(false);
        builder.setPositiveButton(
                activity.getString(R.string.confirm),
                (dialog, which) -> invokeCallbackTrue(callback, dialog, which));
        builder.setNegativeButton(
                activity.getString(R.string.cancel),
                (dialog, which) -> invokeCallbackFalse(callback, dialog, which));
        builder.show();
    }

    /**
     * Style 1 shows a prefilled text field, style 2 a password field, and style 3 both. Any other
     * style shows a bare dialog with no input view.
     */
    private void showPrompt(int style, String text, String callback) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        View view = null;
        EditText textOnly = null;
        EditText pwdOnly = null;
        if (style == 1) {
            view = LayoutInflater.from(activity).inflate(R.layout.alert_view_text_input, null);
            textOnly = view.findViewById(R.id.alert_view_text_only);
            textOnly.setText(text);
        } else if (style == 2) {
            view = LayoutInflater.from(activity).inflate(R.layout.alert_view_password_input, null);
            pwdOnly = view.findViewById(R.id.alert_view_password_only);
        } else if (style == 3) {
            view =
                    LayoutInflater.from(activity).inflate(
                            R.layout.alert_view_text_password_input, null);
            textOnly = view.findViewById(R.id.alert_view_text);
            textOnly.setText(text);
            pwdOnly = view.findViewById(R.id.alert_view_password);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.widget_prompt));
        // Without a callback the prompt has no buttons and stays cancelable, so only back or an
        // outside tap closes it, and nothing is reported.
        if (callback != null && !callback.isEmpty()) {
            builder.setCancelable(false);
            // These are copies of the local variables, which change across the branches above, so
            // the lambda can capture them as effectively final values.
            EditText finalTextOnly = textOnly;
            EditText finalPwdOnly = pwdOnly;
            builder.setPositiveButton(activity.getString(R.string.confirm),
                    (dialog, which) -> invokePromptCallback(finalTextOnly, finalPwdOnly, callback, dialog, which));
            builder.setNegativeButton(activity.getString(R.string.cancel),
                    (dialog, which) -> invokeCallbackCancel(callback, dialog, which));
        }
        AlertDialog alert = builder.create();
        if (view != null) {
            alert.setView(view);
        }
        alert.show();
    }

    /**
     * An empty or missing item list shows nothing and never calls the callback.
     */
    private void showChoose(JSONArray options, String title, String callback) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (options == null || options.length() == 0) {
            return;
        }
        int len = options.length();
        String[] items = new String[len];
        for (int i = 0; i < len; i++) {
            String option = options.optString(i);
            items[i] = option;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        // Tapping an item reports true and its zero-based index. The Cancel button cancels the
        // dialog, which goes through the cancel listener below and reports false.
        builder.setItems(
                items, (dialog, which) -> invokeChooseCallback(callback, dialog, which));
        builder.setNegativeButton(
                activity.getString(R.string.cancel), DialogHandler::cancelAlert);
        builder.setOnCancelListener(dialog -> invokeChooseCancel(callback, dialog));
        builder.show();
    }

    /**
     * Every invoke helper dismisses the dialog first and then runs a wrapper. The wrapper calls
     * the named global only if it is a function, then sets it to undefined so it fires at most
     * once. For example, "onOk" becomes if(typeof onOk ==='function'){onOk(true);onOk=undefined;}.
     */
    private void invokeCallbackTrue(String callback, DialogInterface dialog, int which) {
        dialog.dismiss();
        if (callback == null || callback.isEmpty()) {
            return;
        }
        final String code = String.format(
                "javascript:(function(){if(typeof %s ==='function'){%s(true);%s=undefined;}})();",
                callback, callback, callback);
        webView.evaluateJavascript(code, null);
    }

    private void invokeCallbackFalse(String callback, DialogInterface dialog, int which) {
        dialog.dismiss();
        if (callback == null || callback.isEmpty()) {
            return;
        }
        final String code = String.format(
                "javascript:(function(){if(typeof %s ==='function'){%s(false);%s=undefined;}})();",
                callback, callback, callback);
        webView.evaluateJavascript(code, null);
    }

    /**
     * This helper has no empty check because it is registered only when the prompt has a non-empty
     * callback.
     */
    private void invokeCallbackCancel(String callback, DialogInterface dialog, int which) {
        dialog.dismiss();
        final String code = String.format(
                "javascript:(function(){if(typeof %s ==='function'){%s(false);%s=undefined;}})();",
                callback, callback, callback);
        webView.evaluateJavascript(code, null);
    }

    private void invokeCallbackVoid(String callback, DialogInterface dialog, int which) {
        dialog.dismiss();
        if (callback == null || callback.isEmpty()) {
            return;
        }
        final String code = String.format(
                "javascript:(function(){if(typeof %s ==='function'){%s();%s=undefined;}})();",
                callback, callback, callback);
        webView.evaluateJavascript(code, null);
    }


    /**
     * This runs for alert dismissal, both from the button and from back, and reports no arguments.
     */
    private void invokeCancelCallback(String callback, DialogInterface dialog) {
        dialog.dismiss();
        if (callback == null || callback.isEmpty()) {
            return;
        }
        final String code = String.format(
                "javascript:(function(){if(typeof %s ==='function'){%s();%s=undefined;}})();",
                callback, callback, callback);
        webView.evaluateJavascript(code, null);
    }

    /**
     * Locale.US keeps %d as ASCII digits, so the index stays a valid JavaScript number under any
     * device locale.
     */
    private void invokeChooseCallback(String callback, DialogInterface dialog, int index) {
        dialog.dismiss();
        if (callback == null || callback.isEmpty()) {
            return;
        }
        final String code = String.format(
                Locale.US,
                "javascript:(function(){if(typeof %s ==='function'){%s(true,%d);%s=undefined;}})();",
                callback, callback, index, callback);
        webView.evaluateJavascript(code, null);
    }

    private void invokeChooseCancel(String callback, DialogInterface dialog) {
        dialog.dismiss();
        if (callback == null || callback.isEmpty()) {
            return;
        }
        final String code = String.format(
                Locale.US,
                "javascript:(function(){if(typeof %s ==='function'){%s(false);%s=undefined;}})();",
                callback, callback, callback);
        webView.evaluateJavascript(code, null);
    }

    /**
     * Only the prompt's confirm button leads here, and only when a callback was given.
     */
    private void invokePromptCallback(
            EditText etText, EditText etPassword, String callback, DialogInterface dialog,
            int which) {
        dialog.dismiss();
        // A field that the prompt does not have is passed as null.
        String text = etText != null ? "'" + escapeJsString(etText.getText().toString()) + "'" : null;
        String password = etPassword != null ? "'" + escapeJsString(etPassword.getText().toString()) + "'" : null;
        final String code = String.format(
                "javascript:(function(){if(typeof %s ==='function'){%s(true,%s,%s);%s=undefined;}})();",
                callback, callback, text, password, callback);
        webView.evaluateJavascript(code, null);
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal.
    public static String escapeJsString(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }

    /**
     * cancel, unlike dismiss, triggers the dialog's OnCancelListener, which is what reports the
     * outcome.
     */
    private static void cancelAlert(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    private static void cancelDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
