package com.talbevio.canvas_components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView declared in layouts whose text can be outlined: with the stroke on, the text is first
 * drawn as an outline of the stroke size and colour, then filled as usual on top of it.
 */
public class TextViewWithFont extends TextView {

	private boolean stroke;
	private float strokeSize;
	private int strokeColor;

	/**
	 * Only the layout-inflation constructor exists, so the view cannot be built in code without
	 * attributes.
	 */
	public TextViewWithFont(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setStroke(boolean stroke) {
		this.stroke = stroke;
		invalidate();
	}

	public void setStrokeSize(float strokeSize) {
		this.strokeSize = strokeSize;
		invalidate();
	}

	public void setStrokeColor(int strokeColor) {
		this.strokeColor = strokeColor;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Layout layout = getLayout();
		// No outline is drawn when the stroke is off, its size is 0 or less, or no layout exists
		// yet.
		if (stroke && strokeSize > 0 && layout != null) {
			// The outline is drawn with the layout of the text itself, so it lies exactly under the
			// filled glyphs; the paint is put back before TextView draws the fill.
			TextPaint paint = getPaint();
			// The same TextPaint draws the fill in super.onDraw. Without restoring these, the fill
			// would come out as an outline in the stroke colour.
			int color = paint.getColor();
			Paint.Style style = paint.getStyle();
			float width = paint.getStrokeWidth();
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(strokeSize);
			paint.setColor(strokeColor);
			canvas.save();
			// Mirrors where TextView puts its text: after the left compound padding, and below the
			// top padding plus the gravity offset.
			canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop() + verticalOffset(layout));
			layout.draw(canvas);
			canvas.restore();
			paint.setStyle(style);
			paint.setStrokeWidth(width);
			paint.setColor(color);
		}
		super.onDraw(canvas);
	}

	/** Where the text starts below the top padding, as TextView places it for its vertical gravity. */
	private int verticalOffset(Layout layout) {
		// For example, a height of 100 with paddings of 10 and 10 gives a box of 80. A 40-high
		// layout then starts 40 down at BOTTOM and 20 down at CENTER_VERTICAL.
		int box = getHeight() - getExtendedPaddingTop() - getExtendedPaddingBottom();
		int gravity = getGravity() & android.view.Gravity.VERTICAL_GRAVITY_MASK;
		if (gravity == android.view.Gravity.BOTTOM)
			return Math.max(0, box - layout.getHeight());
		if (gravity == android.view.Gravity.CENTER_VERTICAL)
			return Math.max(0, (box - layout.getHeight()) / 2);
		return 0;
	}
}
