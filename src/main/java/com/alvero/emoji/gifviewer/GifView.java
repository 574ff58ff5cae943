package com.alvero.emoji.gifviewer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.alvero.emoji.util.FileUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * ImageView that can also play an animated GIF through android.graphics.Movie. While a movie is
 * set it is drawn scaled to fit the view and centred; setting any still image clears the movie.
 */
public class GifView extends ImageView {

	private Movie movie;
	private long movieStart;

	public GifView(Context context) {
		super(context);
		init();
	}

	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public GifView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// Movie.draw is not supported by hardware accelerated canvases on older releases.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}

	/**
	 * Plays the GIF held in a raw resource. If it cannot be decoded as an animation, the first
	 * image of the resource is shown as a still picture instead.
	 */
	public void setMovieResource(int rawId) {
		byte[] data;
		try {
			data = FileUtil.readBytes(getResources().openRawResource(rawId));
		} catch (IOException | Resources.NotFoundException e) {
			clearMovie();
			return;
		}
		if (!setMovieResource(new ByteArrayInputStream(data))) {
			// Not playable: fall back to a still picture of the same resource.
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			if (bitmap != null) {
				setImageBitmap(bitmap);
			}
		}
	}

	/**
	 * Decodes the stream as a GIF animation and plays it. Returns false, with no movie set, when
	 * nothing playable was decoded, so the caller can show a still image instead. The stream is
	 * read but not closed.
	 */
	public boolean setMovieResource(InputStream is) {
		Movie m = decode(is);
		if (m == null) {
			clearMovie();
			return false;
		}
		setMovie(m);
		return true;
	}

	private Movie decode(InputStream is) {
		if (is == null) {
			return null;
		}
		InputStream in = is;
		if (!in.markSupported()) {
			in = new BufferedInputStream(in, 16 * 1024);
		}
		Movie m;
		try {
			m = Movie.decodeStream(in);
		} catch (RuntimeException e) {
			m = null;
		}
		if (m == null || m.width() <= 0 || m.height() <= 0) {
			return null;
		}
		return m;
	}

	private void setMovie(Movie m) {
		movie = m;
		movieStart = 0;
		// Drop any still image so it does not show behind the animation.
		super.setImageDrawable(null);
		requestLayout();
		invalidate();
	}

	private void clearMovie() {
		if (movie != null) {
			movie = null;
			movieStart = 0;
			requestLayout();
			invalidate();
		}
	}

	@Override
	public void setImageResource(int resId) {
		clearMovie();
		super.setImageResource(resId);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		clearMovie();
		super.setImageDrawable(drawable);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		clearMovie();
		super.setImageBitmap(bm);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (movie == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		int w = movie.width() + getPaddingLeft() + getPaddingRight();
		int h = movie.height() + getPaddingTop() + getPaddingBottom();
		w = Math.max(w, getSuggestedMinimumWidth());
		h = Math.max(h, getSuggestedMinimumHeight());
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Movie m = movie;
		if (m == null) {
			super.onDraw(canvas);
			return;
		}

		long now = SystemClock.uptimeMillis();
		if (movieStart == 0) {
			movieStart = now;
		}
		int duration = m.duration();
		int relTime = 0;
		if (duration > 0) {
			relTime = (int) ((now - movieStart) % duration);
		}
		m.setTime(relTime);

		int availW = getWidth() - getPaddingLeft() - getPaddingRight();
		int availH = getHeight() - getPaddingTop() - getPaddingBottom();
		int mw = m.width();
		int mh = m.height();
		if (availW > 0 && availH > 0 && mw > 0 && mh > 0) {
			float scale = Math.min((float) availW / mw, (float) availH / mh);
			float left = getPaddingLeft() + (availW - mw * scale) / 2f;
			float top = getPaddingTop() + (availH - mh * scale) / 2f;
			int saved = canvas.save();
			canvas.translate(left, top);
			canvas.scale(scale, scale);
			m.draw(canvas, 0, 0);
			canvas.restoreToCount(saved);
		}

		if (duration > 0) {
			invalidate();
		}
	}
}
