/*
 * Turns touch gestures on a 3x3 dot grid into an ordered list of cells and draws it. onTouchEvent
 * passes each touch point, including the batched historical points of a move, through hit() and
 * cellAt() to find a cell. addCell() records that cell in both pattern, for order, and selected,
 * for membership, then gives the listener a copy of the list. A down event clears any earlier
 * pattern, up reports the finished one and leaves it drawn, and cancel clears it. onDraw reads the
 * same state, plus the last touch point and displayMode, to draw the joining line and the dots.
 */
package org.syvarel.hybridx.views.lockpattern;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import org.syvarel.hybridx.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A 3x3 grid of dots that the user joins by dragging a finger over them; the joined dots form the
 * pattern that the listener gets.
 */
public class LockPatternView extends View {

    /** How the drawn pattern is coloured. */
    public enum DisplayMode { Correct, Wrong }

    /** One dot of the grid. */
    public static final class Cell {
        /**
         * The only nine Cell instances, built once here since the constructor is private, so the
         * same dot is always the same object.
         */
        private static final Cell[][] CELLS = new Cell[3][3];

        static {
            for (int row = 0; row < 3; row++) {
                for (int column = 0; column < 3; column++) {
                    CELLS[row][column] = new Cell(row, column);
                }
            }
        }

        /**
         * Zero-based grid position, 0 to 2; LockPatternUtil reads these directly to number a dot
         * as row * 3 + column.
         */
        final int row;
        final int column;

        private Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }
    }

    /** Drawing progress of a pattern. */
    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded(List<Cell> pattern);

        void onPatternDetected(List<Cell> pattern);
    }

    /**
     * Cells in the order they were joined; each appears at most once because hit() skips cells
     * already marked in selected.
     */
    private final List<Cell> pattern = new ArrayList<>();
    /**
     * Indexed [row][column]; addCell() and clearPattern() keep it true for exactly the cells in
     * pattern.
     */
    private final boolean[][] selected = new boolean[3][3];
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private OnPatternListener listener;
    private DisplayMode displayMode = DisplayMode.Correct;
    /**
     * True from a down event until the following up or cancel; while it is set, onDraw extends the
     * line to the finger.
     */
    private boolean inProgress;
    private boolean tactileFeedback = true;
    private float touchX;
    private float touchY;

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    /** Removes the drawn pattern without telling the listener. */
    public void clearPattern() {
        pattern.clear();
        for (boolean[] row : selected) {
            Arrays.fill(row, false);
        }
        // A new pattern starts with Correct colouring, so a Wrong display never carries over to
        // the next attempt.
        displayMode = DisplayMode.Correct;
        inProgress = false;
        invalidate();
    }

    public void setDisplayMode(DisplayMode mode) {
        displayMode = mode;
        invalidate();
    }

    public void setTactileFeedbackEnabled(boolean enabled) {
        tactileFeedback = enabled;
    }

    private float centerX(int column) {
        // Example: with 30 px left padding and 900 px of usable width, cells are 300 px wide, so
        // column 1 is centred at 30 + 1.5 * 300 = 480.
        return getPaddingLeft() + (column + 0.5f) * cellWidth();
    }

    private float centerY(int row) {
        return getPaddingTop() + (row + 0.5f) * cellHeight();
    }

    private float cellWidth() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / 3f;
    }

    private float cellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
    }

    /** The dot under (x, y), within a ring of 60% of half a cell, or null. */
    private Cell cellAt(float x, float y) {
        // floor rather than a plain cast, so a point just left of or above the grid gives -1 and
        // is rejected instead of truncating to 0.
        int column = (int) Math.floor((x - getPaddingLeft()) / cellWidth());
        int row = (int) Math.floor((y - getPaddingTop()) / cellHeight());
        if (row < 0 || row > 2 || column < 0 || column > 2) {
            return null;
        }
        // Only points near the dot centre count: with 300 by 300 cells the radius is 90 px, so a
        // touch 60 px from the centre hits and one 100 px away returns null.
        float radius = Math.min(cellWidth(), cellHeight()) * 0.3f;
        float dx = x - centerX(column);
        float dy = y - centerY(row);
        return dx * dx + dy * dy <= radius * radius ? Cell.CELLS[row][column] : null;
    }

    private void addCell(Cell cell) {
        selected[cell.row][cell.column] = true;
        pattern.add(cell);
        if (tactileFeedback) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
        if (listener != null) {
            // The listener gets a copy, so the list it keeps doesn't change as the view goes on
            // adding cells.
            listener.onPatternCellAdded(new ArrayList<>(pattern));
        }
    }

    /** Adds the dot under (x, y), and first the dot passed over on the way from the last one. */
    private void hit(float x, float y) {
        Cell cell = cellAt(x, y);
        // Points between dots and dots already joined add nothing.
        if (cell == null || selected[cell.row][cell.column]) {
            return;
        }
        if (!pattern.isEmpty()) {
            Cell last = pattern.get(pattern.size() - 1);
            int dRow = cell.row - last.row;
            int dColumn = cell.column - last.column;
            // Two dots an even step apart in both directions have a dot exactly midway, and the
            // line passes over it, so that dot is added first. From (0,0) to (2,2) the middle is
            // (1,1); from (0,0) to (0,2) it is (0,1); from (0,0) to (1,2) the row step is odd, so
            // nothing is inserted. Negative steps also work, since -2 / 2 gives -1.
            if (dRow % 2 == 0 && dColumn % 2 == 0) {
                Cell middle = Cell.CELLS[last.row + dRow / 2][last.column + dColumn / 2];
                if (!selected[middle.row][middle.column]) {
                    addCell(middle);
                }
            }
        }
        // Can only be true for the first dot of a gesture, since a midway dot needs an earlier
        // dot.
        if (pattern.isEmpty() && listener != null) {
            listener.onPatternStart();
        }
        addCell(cell);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                clearPattern();
                inProgress = true;
                hit(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                // A move event can batch several earlier positions; testing them in order lets a
                // fast swipe still hit every dot it crossed.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    hit(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                hit(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                // The pattern stays on screen after lifting; only the next down or clearPattern()
                // removes it.
                inProgress = false;
                if (!pattern.isEmpty() && listener != null) {
                    listener.onPatternDetected(new ArrayList<>(pattern));
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // Unlike a plain clearPattern() call, a cancelled gesture is reported through
                // onPatternCleared.
                clearPattern();
                if (listener != null) {
                    listener.onPatternCleared();
                }
                break;
            default:
                // Other actions are not consumed and leave the touch point and drawing unchanged.
                return false;
        }
        touchX = event.getX();
        touchY = event.getY();
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Dot radius is 8% of the smaller cell side, e.g. 24 px for 300 px cells; joined dots are
        // drawn at twice that, and the line is as wide as the plain radius.
        float radius = Math.min(cellWidth(), cellHeight()) * 0.08f;
        int color = getContext().getColor(displayMode == DisplayMode.Wrong
                ? R.color.security_pattern_wrong : R.color.hybridx_primary);
        if (!pattern.isEmpty()) {
            path.rewind();
            for (int i = 0; i < pattern.size(); i++) {
                Cell cell = pattern.get(i);
                if (i == 0) {
                    path.moveTo(centerX(cell.column), centerY(cell.row));
                } else {
                    path.lineTo(centerX(cell.column), centerY(cell.row));
                }
            }
            // After an up event this is false, so the line ends at the last dot instead of at the
            // finger.
            if (inProgress) {
                path.lineTo(touchX, touchY);
            }
            linePaint.setColor(color);
            linePaint.setStrokeWidth(radius);
            canvas.drawPath(path, linePaint);
        }
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                boolean on = selected[row][column];
                dotPaint.setColor(on ? color : getContext().getColor(R.color.security_pattern_dot));
                canvas.drawCircle(centerX(column), centerY(row), on ? radius * 2 : radius, dotPaint);
            }
        }
    }
}
