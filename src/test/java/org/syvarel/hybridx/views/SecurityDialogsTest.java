package org.syvarel.hybridx.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.graphics.Canvas;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;
import org.syvarel.hybridx.HybridActivity;
import org.syvarel.hybridx.R;
import org.syvarel.hybridx.TestPages;
import org.syvarel.hybridx.views.lockpattern.LockPatternView;

/** FingerprintDialogFragment and GestureDialog shown over a page. */
@RunWith(RobolectricTestRunner.class)
public class SecurityDialogsTest {
    private HybridActivity page;

    @Before
    public void setUp() {
        page = TestPages.open("index.html", "{}", "{}");
    }

    private <T extends DialogFragment> T show(T dialog) {
        dialog.setArguments(new Bundle());
        dialog.show(page.getSupportFragmentManager(), "d");
        TestPages.idle();
        return dialog;
    }

    private static String text(DialogFragment dialog, int id) {
        TextView view = dialog.getDialog().findViewById(id);
        return view.isShown() ? view.getText().toString() : "";
    }

    @Test
    public void fingerprintDialog() {
        ShadowFingerprintManager fingerprint = Shadow.extract(page.getSystemService(FingerprintManager.class));
        FingerprintDialogFragment dialog = show(new FingerprintDialogFragment());
        fingerprint.authenticationFails();
        assertEquals("指纹认证失败，请再试一次", text(dialog, R.id.error_msg));
        fingerprint.authenticationSucceeds();
        TestPages.idle();
        assertEquals("指纹认证成功", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isAdded());

        dialog = show(new FingerprintDialogFragment());
        dialog.getDialog().findViewById(R.id.cancel).performClick();
        TestPages.idle();
        assertFalse(dialog.isAdded());
    }

    /** Drags through the centres of the given dots (0 to 8, row by row). */
    private static void draw(LockPatternView view, int... dots) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= dots.length; i++) {
            int dot = dots[Math.min(i, dots.length - 1)];
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == dots.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action,
                    (dot % 3 + .5f) * view.getWidth() / 3, (dot / 3 + .5f) * view.getHeight() / 3, 0));
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void gestureDialog() {
        GestureDialog dialog = show(new GestureDialog());
        LockPatternView view = dialog.getDialog().findViewById(R.id.lpv_lock);
        draw(view, 0, 1, 2);
        assertEquals("手势密码至少需要连接4个点", text(dialog, R.id.wrong_tips));
        draw(view, 0, 1, 2, 5, 8);
        draw(view, 0, 3, 6, 7, 8);
        assertEquals("与上次绘制不一致,请重新绘制", text(dialog, R.id.wrong_tips));
        Canvas canvas = new Canvas();
        view.draw(canvas);
        ShadowCanvas drawn = Shadow.extract(canvas);
        assertEquals(page.getColor(R.color.security_pattern_wrong), drawn.getDrawnPathPaint(0).getColor());
        // dots 1 and 5 are passed on the way
        draw(view, 0, 2, 8);
        TestPages.idle();
        assertFalse(dialog.isAdded());
        assertEquals("01258", page.getSharedPreferences("hybridx_security", Context.MODE_PRIVATE)
                .getString("gesture_pattern", null));
    }
}
