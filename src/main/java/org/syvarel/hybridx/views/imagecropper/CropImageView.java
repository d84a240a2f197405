/*
 * The crop window is kept in bitmap pixels, while layoutImage derives a scale and the on-screen
 * image rectangle from the view size. windowOnScreen maps the window to view pixels for every draw
 * and touch. setImage must run before getCroppedImage, and layout is redone on each size change
 * because the view may not be measured when the image arrives.
 */
package org.syvarel.hybridx.views.imagecropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows an image fitted into the view with a rectangular crop window of a fixed proportion over it.
 * The user drags the window across the image; {@link #getCroppedImage()} gives the part under it.
 */
public class CropImageView extends View {
    public enum Guidelines { ON }

    public enum CropShape { RECTANGLE }

    private final Paint overlayPaint = new Paint();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint guidelinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** The crop window in the bitmap's pixels. */
    private final RectF window = new RectF();
    /**
     * Where the fitted, centred bitmap is drawn, in view pixels.
     */
    private final RectF imageRect = new RectF();
    /**
     * Reused by windowOnScreen, so each call overwrites the previous result.
     */
    private final RectF windowRect = new RectF();
    private Bitmap bitmap;
    private boolean guidelines;
    /**
     * View pixels per bitmap pixel.
     */
    private float scale = 1f;
    private boolean dragging;
    private float lastX, lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        overlayPaint.setColor(0x99000000);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 * density);
        guidelinePaint.setColor(0x88FFFFFF);
        guidelinePaint.setStrokeWidth(density);
    }

    /** Shows the bitmap with the largest centred window of proportion aspectX:aspectY. */
    public void setImage(Bitmap bitmap, int aspectX, int aspectY, boolean guidelines) {
        this.bitmap = bitmap;
        this.guidelines = guidelines;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // The long arithmetic avoids int overflow on large images. Example: a 1000x600 bitmap at
        // 4:3 gives min(1000, 600*4/3=800)=800 wide and 800*3/4=600 high, so the window starts at
        // left 100, top 0.
        int cropWidth = (int) Math.min(w, (long) h * aspectX / aspectY);
        int cropHeight = (int) ((long) cropWidth * aspectY / aspectX);
        int left = (w - cropWidth) / 2;
        int top = (h - cropHeight) / 2;
        window.set(left, top, left + cropWidth, top + cropHeight);
        // Returns early while the view is still unmeasured; onSizeChanged repeats it once there is
        // a size.
        layoutImage();
        invalidate();
    }

    /** The part of the image under the window. */
    public Bitmap getCroppedImage() {
        return Bitmap.createBitmap(bitmap, Math.round(window.left), Math.round(window.top),
                Math.round(window.width()), Math.round(window.height()));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutImage();
    }

    private void layoutImage() {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // Example: a 1080x1920 view and a 1000x600 bitmap give scale min(1.08, 3.2)=1.08, so the
        // image is 1080x648 with its top at (1920-648)/2=636.
        scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        float w = bitmap.getWidth() * scale;
        float h = bitmap.getHeight() * scale;
        imageRect.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
    }

    private RectF windowOnScreen() {
        windowRect.set(imageRect.left + window.left * scale, imageRect.top + window.top * scale,
                imageRect.left + window.right * scale, imageRect.top + window.bottom * scale);
        return windowRect;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }
        canvas.drawBitmap(bitmap, null, imageRect, null);
        RectF r = windowOnScreen();
        // Four bands darken the image outside the window: top and bottom span the full width, the
        // side bands only the window's height, so no area is covered twice.
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, r.top, overlayPaint);
        canvas.drawRect(imageRect.left, r.bottom, imageRect.right, imageRect.bottom, overlayPaint);
        canvas.drawRect(imageRect.left, r.top, r.left, r.bottom, overlayPaint);
        canvas.drawRect(r.right, r.top, imageRect.right, r.bottom, overlayPaint);
        if (guidelines) {
            for (int i = 1; i < 3; i++) {
                // i = 1 and 2 put the lines at one and two thirds of the window.
                float x = r.left + r.width() * i / 3;
                float y = r.top + r.height() * i / 3;
                canvas.drawLine(x, r.top, x, r.bottom, guidelinePaint);
                canvas.drawLine(r.left, y, r.right, y, guidelinePaint);
            }
        }
        canvas.drawRect(r, borderPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A drag starts only when the press lands inside the window.
                dragging = windowOnScreen().contains(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    // Moves by the finger's distance in bitmap pixels, keeping the window on the image.
                    float dx = (event.getX() - lastX) / scale;
                    float dy = (event.getY() - lastY) / scale;
                    // Clamps the step so the window stays on the bitmap: with window.left 20 and
                    // dx -50, dx becomes -20.
                    dx = Math.max(-window.left, Math.min(dx, bitmap.getWidth() - window.right));
                    dy = Math.max(-window.top, Math.min(dy, bitmap.getHeight() - window.bottom));
                    window.offset(dx, dy);
                    invalidate();
                }
                break;
            default:
                // Up, cancel or any other action ends the drag.
                dragging = false;
                break;
        }
        // Recorded on every event, down included, so the first move measures from the touch-down
        // point.
        lastX = event.getX();
        lastY = event.getY();
        // Returning false for a press outside the window means the view gets no more events of
        // that gesture.
        return dragging;
    }
}
