package org.syvarel.hybridx.views.lockpattern;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

// SKELETON
public class LockPatternView extends View {
    public enum DisplayMode { Correct, Wrong }
    public static class Cell {}
    public interface OnPatternListener {
        void onPatternStart();
        void onPatternCleared();
        void onPatternCellAdded(List<Cell> pattern);
        void onPatternDetected(List<Cell> pattern);
    }
    public LockPatternView(Context context, AttributeSet attrs) { super(context, attrs); }
    public void setOnPatternListener(OnPatternListener listener) {}
    public void clearPattern() {}
    public void setDisplayMode(DisplayMode mode) {}
    public void setTactileFeedbackEnabled(boolean enabled) {}
}
