/*
 * Draws a piece of text as a Drawable, styled from the theme's textAppearance by default. The
 * constructor reads size, typeface, style and color from that appearance. Each setter then updates
 * the TextPaint, and when text, size, alignment or typeface actually change, updateLayout rebuilds
 * a StaticLayout whose size becomes the intrinsic size. The color is picked from a ColorStateList
 * for the current state and its alpha is scaled by the drawable's own alpha, so state changes and
 * setAlpha both pass through applyState. Bounds only place the text: draw moves to their top-left
 * corner and paints the layout at its own size.
 */
package org.syvarel.hybridx.font;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;

public class StaticTextDrawable extends Drawable {

	private static final int[] APPEARANCE_ATTRS = new int[]{android.R.attr.textAppearance};
	private static final int[] STYLE_ATTRS = new int[]{
			android.R.attr.textSize, android.R.attr.typeface, android.R.attr.textStyle, android.R.attr.textColor
	};

	private TextPaint paint;
	private CharSequence text = "";
	private Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;

	private Resources resources;
	private Rect textBounds;
	/**
	 * Built by updateLayout at the width of the widest line, so text breaks only at its own line
	 * breaks.
	 */
	private StaticLayout layout;
	private ColorStateList colors;
	/** The alpha from setAlpha, which scales the alpha of every text color. */
	private int alpha = 255;
	private Path textPath;

	public StaticTextDrawable(Context context) {
		super();
		resources = context.getResources();
		textBounds = new Rect();

		paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		paint.density = resources.getDisplayMetrics().density;
		paint.setDither(true);

		Resources.Theme theme = context.getTheme();
		TypedArray typedArray = theme.obtainStyledAttributes(APPEARANCE_ATTRS);
		// -1 when the theme has no textAppearance, in which case the defaults below stand.
		int appearance = typedArray.getResourceId(0, -1);
		typedArray.recycle();

		// 默认字体样式和大小
		int typefaceIndex = -1;
		int styleIndex = -1;
		// Raw pixels, since it reaches setTextSizePx with no unit conversion.
		int textSize = 15;
		ColorStateList colors = null;
		TypedArray styleArray = null;
		if (appearance != -1) {
			styleArray = context.obtainStyledAttributes(appearance, STYLE_ATTRS);
		}
		if (styleArray != null) {
			for (int i = 0; i < styleArray.getIndexCount(); i++) {
				int attr = styleArray.getIndex(i);
				switch (attr) {
					case 0:
						// getDimensionPixelSize converts the appearance's sp or dp value to whole
						// pixels.
						textSize = styleArray.getDimensionPixelSize(attr, textSize);
						break;
					case 1:
						typefaceIndex = styleArray.getInt(attr, typefaceIndex);
						break;
					case 2:
						styleIndex = styleArray.getInt(attr, styleIndex);
						break;
					case 3:
						colors = styleArray.getColorStateList(attr);
						break;
				}
			}
			styleArray.recycle();
		}

		if (colors == null) {
			colors = ColorStateList.valueOf(Color.BLACK);
		}
		setTextColor(colors);
		setTextSizePx(textSize);

		Typeface typeface = null;
		// Values 1 to 3 pick a system family; any other value, including the -1 default, keeps
		// null so setTypefaceStyle falls back to the default family.
		switch (typefaceIndex) {
			case 1:
				typeface = Typeface.SANS_SERIF;
				break;
			case 2:
				typeface = Typeface.SERIF;
				break;
			case 3:
				typeface = Typeface.MONOSPACE;
				break;
		}

		setTypefaceStyle(typeface, styleIndex);
	}

	public void setText(CharSequence text) {
		this.text = text != null ? text : "";
		updateLayout();
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		int save = canvas.save();
		canvas.translate(bounds.left, bounds.top);
		if (textPath == null) {
			layout.draw(canvas);
		} else {
			canvas.drawTextOnPath(text.toString(), textPath, 0, 0, paint);
		}
		canvas.restoreToCount(save);
	}

	@Override
	public int getIntrinsicHeight() {
		// -1 tells callers there is no intrinsic size; onBoundsChange overwrites these bounds, so
		// after setBounds the intrinsic size equals the bounds until the layout is rebuilt.
		return textBounds.isEmpty() ? -1 : textBounds.bottom - textBounds.top;
	}

	@Override
	public int getIntrinsicWidth() {
		return textBounds.isEmpty() ? -1 : textBounds.right - textBounds.left;
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public boolean isStateful() {
		// A single-color list is not stateful, so the framework need not call onStateChange for
		// it.
		return colors.isStateful();
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		textBounds.set(bounds);
	}

	@Override
	protected boolean onStateChange(int[] state) {
		// True only when the paint color changed, which tells the framework a redraw is needed.
		return applyState(state);
	}

	@Override
	public void setAlpha(int alpha) {
		if (this.alpha != alpha) {
			this.alpha = alpha;
			applyState(getState());
		}
	}

	@Override
	public void setColorFilter(ColorFilter filter) {
		if (paint.getColorFilter() != filter) {
			paint.setColorFilter(filter);
		}
	}

	public void setTextSize(int unit, float size) {
		// Converts from the given unit first; for example 14 sp at a scaled density of 2 gives 28
		// px.
		setTextSizePx(TypedValue.applyDimension(unit, size, resources.getDisplayMetrics()));
	}

	private void setTextSizePx(float size) {
		if (size != paint.getTextSize()) {
			paint.setTextSize(size);
			updateLayout();
		}
	}

	public void setAlignment(Layout.Alignment alignment) {
		if (this.alignment != alignment) {
			this.alignment = alignment;
			updateLayout();
		}
	}

	public void setTypeface(Typeface typeface) {
		if (paint.getTypeface() != typeface) {
			paint.setTypeface(typeface);
			updateLayout();
		}
	}

	public void setTypefaceStyle(Typeface typeface, int style) {
		// Style bits are 1 for bold and 2 for italic; 0 or the constructor's -1 default take the
		// else branch and clear any faked styling.
		if (style > 0) {
			Typeface toSet;
			// 根据bold和italic设置字体样式，创建Font或在typeface基础上创建。
			if (typeface == null) {
				toSet = Typeface.defaultFromStyle(style);
			} else {
				toSet = Typeface.create(typeface, style);
			}

			setTypeface(toSet);
			// 获取差量的style
			int fake = style & ~(toSet != null ? toSet.getStyle() : 0);
			paint.setFakeBoldText((fake & Typeface.BOLD) != 0);
			paint.setTextSkewX((fake & Typeface.ITALIC) != 0 ? -0.25f : 0);
		} else {
			paint.setFakeBoldText(false);
			paint.setTextSkewX(0);
			setTypeface(typeface);
		}
	}

	public void setTextColor(int textColor) {
		setTextColor(ColorStateList.valueOf(textColor));
	}

	public void setTextColor(ColorStateList colors) {
		this.colors = colors;
		applyState(getState());
	}

	private void updateLayout() {
		if (textPath != null) { // 路径文字直接绘制
			layout = null;
			textBounds.setEmpty();
		} else {
			// getDesiredWidth gives the widest line in fractional pixels; rounding up keeps that
			// line from wrapping.
			int desiredWidth = (int) Math.ceil(Layout.getDesiredWidth(text, paint));
			// A spacing multiplier of 1 and extra of 0 give normal line height; includePad false
			// leaves out the font's extra top and bottom padding.
			layout = new StaticLayout(text, paint, desiredWidth, alignment, 1, 0, false);
			textBounds.set(0, 0, layout.getWidth(), layout.getHeight());
		}

		invalidateSelf();
	}

	private boolean applyState(int[] state) {
		// White is used when the list has no entry for the state.
		int textColor = colors.getColorForState(state, Color.WHITE);
		// Keeps the RGB and scales the color's alpha by the drawable alpha: color alpha 128 with
		// setAlpha(128) gives 128*128/255 = 64, while alpha 255 leaves it as it is.
		textColor = (textColor & 0xFFFFFF) | (Color.alpha(textColor) * alpha / 255 << 24);
		if (paint.getColor() != textColor) {
			paint.setColor(textColor);
			return true;
		}
		return false;
	}
}
