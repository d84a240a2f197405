/*
 * Full-screen dialog where the user sets an unlock pattern by drawing it twice. The first drawing
 * must join at least four cells; it is turned into a string, kept in pattern, and the view is
 * cleared for the second drawing. A second drawing whose string equals the first is stored in
 * private SharedPreferences, and the dialog closes. A differing drawing is shown in the Wrong mode
 * and the first string is kept, so the next drawing is compared against it again. The listener
 * callbacks keep the prompt and error texts in step with the drawing.
 */
package org.syvarel.hybridx.views;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import java.util.List;

import org.syvarel.hybridx.R;
import org.syvarel.hybridx.views.lockpattern.LockPatternUtil;
import org.syvarel.hybridx.views.lockpattern.LockPatternView;

/**
 * 手势密码 悬浮界面
 */
public class GestureDialog extends DialogFragment {

    /**
     * 手势初始密码 和 确认密码
     */
    private String pattern = "";

    /**
     * 提醒 信息
     */
    private TextView remindText;
    /**
     * Visible only while an error is shown, and hidden again when a new drawing starts or is
     * cleared.
     */
    private TextView wrongTipsText;
    private LockPatternView patternView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_gesture, container, false);
    }

    @Override
    public void onResume() {
        // The window size is set on every resume, before super, so the dialog fills the screen
        // rather than wrapping its content.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        getDialog().getWindow().setAttributes(params);
        super.onResume();
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        getArguments().getString("tittle");
        remindText = view.findViewById(R.id.remind);
        wrongTipsText = view.findViewById(R.id.wrong_tips);
        patternView = view.findViewById(R.id.lpv_lock);
        // Turns off haptic feedback while the user draws.
        patternView.setTactileFeedbackEnabled(false);
        patternView.setOnPatternListener(new LockPatternView.OnPatternListener() {
            @Override
            public void onPatternStart() {//开始绘制
                wrongTipsText.setVisibility(View.INVISIBLE);
                remindText.setText("开始绘制");
            }

            @Override
            public void onPatternCleared() {//清除痕迹
                remindText.setText("清除");
                wrongTipsText.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onPatternDetected(List<LockPatternView.Cell> list) {//成功 从中间选了几个点
                if (pattern.equals("")) {//第一次绘制
                    // Example: a drawing of three cells is rejected, the view is cleared and
                    // pattern stays empty, so the next drawing counts as a first drawing again.
                    if (list.size() < 4) {//至少连接4个点
                        wrongTipsText.setVisibility(View.VISIBLE);
                        wrongTipsText.setText("手势密码至少需要连接4个点");
                        patternView.clearPattern();
                        remindText.setText("请重新绘制");
                        return;
                    } else {//连接点数大于等于4
                        // Both drawings are compared in LockPatternUtil's string form, so a plain
                        // equals decides whether they match.
                        pattern = LockPatternUtil.patternToString(list);
                        remindText.setText("再次绘制解锁图案");
                        patternView.clearPattern();
                    }
                } else {//第二次绘制
                    //两次绘制的图案一样
                    if (pattern.equals(LockPatternUtil.patternToString(list))) {
                        remindText.setText("设置成功");
                        Toast toast = Toast.makeText(getContext(), " ✓ 设置成功", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        wrongTipsText.setVisibility(View.INVISIBLE);
                        // saveGesture also dismisses the dialog, which ends setup.
                        saveGesture(pattern);
                    } else {
                        // pattern is not reset here, so the next drawing is checked against the
                        // first one again rather than starting a new setup.
                        patternView.setClickable(false);
                        remindText.setText("重新设置手势");
                        wrongTipsText.setVisibility(View.VISIBLE);
                        wrongTipsText.setText("与上次绘制不一致,请重新绘制");
                        patternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                    }
                }
            }

            @Override
            public void onPatternCellAdded(List<LockPatternView.Cell> list) {

            }
        });

        super.onViewCreated(view, savedInstanceState);
    }

    private void saveGesture(String pattern) {
        // apply writes to disk in the background, and the dismiss that follows does not wait for
        // the write.
        requireContext().getSharedPreferences("hybridx_security", android.content.Context.MODE_PRIVATE)
                .edit().putString("gesture_pattern", pattern).apply();
        dismiss();
    }
}
