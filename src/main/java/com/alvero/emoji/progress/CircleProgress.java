/*
 * Draws a circular progress view with a default size given in dp. setProgress clamps and stores
 * the value and asks for a redraw from any thread. onDraw rebuilds the ring, the arc and the label
 * on every pass from progress and the padded size, reusing the paints and the oval made in init.
 * The stroke width is read back from ringPaint, so the ring and the arc always share one width.
 */
package com.alvero.emoji.progress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round progress indicator: a grey ring, a coloured arc growing clockwise from the top, and the
 * percentage in the centre.
 */
public class CircleProgress extends View {

	private static final int DEFAULT_SIZE_DP = 40;

	private int progress;
	private Paint ringPaint;
	private Paint arcPaint;
	private Paint textPaint;
	private RectF oval;
	private float density;

	public CircleProgress(Context context) {
		super(context);
		init();
	}

	public CircleProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CircleProgress(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		// Falling back to 1 keeps the stroke and the default size positive if the metrics report
		// zero.
		density = getResources().getDisplayMetrics().density;
		if (density <= 0) {
			density = 1f;
		}
		float stroke = 3 * density;

		ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(stroke);
		ringPaint.setColor(Color.rgb(0xDD, 0xDD, 0xDD));

		arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setStrokeWidth(stroke);
		arcPaint.setStrokeCap(Paint.Cap.ROUND);
		arcPaint.setColor(Color.rgb(0xFF, 0x98, 0x00));

		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(Color.rgb(0x33, 0x33, 0x33));
		textPaint.setTextAlign(Paint.Align.CENTER);

		oval = new RectF();
		progress = 0;
	}

	/**
	 * Sets the progress in percent, clamped to 0..100, and redraws.
	 */
	public void setProgress(int progress) {
		if (progress < 0) {
			progress = 0;
		} else if (progress > 100) {
			progress = 100;
		}
		this.progress = progress;
		// invalidate must run on the UI thread; postInvalidate queues the same redraw from any
		// other thread.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			invalidate();
		} else {
			postInvalidate();
		}
	}

	public int getProgress() {
		return progress;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// At density 2.0, 40 dp gives 80.5, which truncates to 80 px. Padding is then added and
		// resolveSize applies the parent's limits.
		int size = (int) (DEFAULT_SIZE_DP * density + 0.5f);
		int w = resolveSize(size + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
		int h = resolveSize(size + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
		setMeasuredDimension(w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int availW = getWidth() - getPaddingLeft() - getPaddingRight();
		int availH = getHeight() - getPaddingTop() - getPaddingBottom();
		// The smaller side bounds the circle: an inner area of 100x60 gives a diameter of 60.
		float diameter = Math.min(availW, availH);
		if (diameter <= 0) {
			return;
		}

		float stroke = ringPaint.getStrokeWidth();
		float cx = getPaddingLeft() + availW / 2f;
		float cy = getPaddingTop() + availH / 2f;
		// Half the stroke lies outside the path, so taking off one whole stroke keeps the ring
		// inside. With a diameter of 60 and a stroke of 6, the radius is 27 and the outer edge
		// sits at 30.
		float radius = (diameter - stroke) / 2f;
		if (radius <= 0) {
			return;
		}

		canvas.drawCircle(cx, cy, radius, ringPaint);

		oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
		// 25 percent gives 90 degrees. A start angle of -90 is twelve o'clock, and a positive
		// sweep runs clockwise.
		float sweep = progress * 360f / 100f;
		if (sweep > 0) {
			canvas.drawArc(oval, -90f, sweep, false, arcPaint);
		}

		// The text is a quarter of the diameter. Ascent is negative, so subtracting half of ascent
		// plus descent centres the glyphs vertically on cy.
		textPaint.setTextSize(diameter / 4f);
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		float baseline = cy - (fm.ascent + fm.descent) / 2f;
		canvas.drawText(progress + "%", cx, baseline, textPaint);
	}
}
