package com.alvero.emoji.util;

import android.content.Context;

public class PixelUtil {

	/**
	 * Converts dp to pixels by the display density, rounded to the nearest pixel.
	 */
	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
}
