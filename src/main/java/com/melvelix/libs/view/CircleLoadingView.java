/*
 * Draws a 270-degree stroked arc, 48 dp square with a 4 dp stroke, in the colour given to
 * setColor. Once startLoading runs, the turn runnable moves the arc 10 degrees every 30 ms and
 * posts itself again, until the view leaves its window.
 */
package com.melvelix.libs.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Wait indicator: an arc of one colour that turns while loading, on a see-through background.
 */
public class CircleLoadingView extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private final int size;
	private float startAngle = 0;

	private final Runnable turn = new Runnable() {
		@Override
		public void run() {
			// The modulo keeps the start angle in 0..350; for example 350 + 10 wraps to 0.
			startAngle = (startAngle + 10) % 360;
			invalidate();
			postDelayed(this, 30);
		}
	};

	public CircleLoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		size = (int) (48 * density);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4 * density);
		setBackgroundColor(Color.TRANSPARENT);
	}

	public void setColor(int color) {
		paint.setColor(color);
		invalidate();
	}

	public void startLoading() {
		// Removing any pending turn first leaves only one loop running, so calling this twice does
		// not double the speed.
		removeCallbacks(turn);
		postDelayed(turn, 30);
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(turn);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// resolveSize uses the 48 dp default unless the parent's spec is exact, or caps it lower.
		setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float half = paint.getStrokeWidth() / 2;
		float d = Math.min(getWidth(), getHeight());
		// Fits the largest centred square and insets it by half the stroke so the stroke stays
		// inside the view. For example, 100x60 with a 4 px stroke gives d = 60 and an oval from
		// 22,2 to 78,58.
		oval.set((getWidth() - d) / 2 + half, (getHeight() - d) / 2 + half,
				(getWidth() + d) / 2 - half, (getHeight() + d) / 2 - half);
		canvas.drawArc(oval, startAngle, 270, false, paint);
	}
}
