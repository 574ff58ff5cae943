// Stand-in for the analytics vendor's example helper that can't be had here: it does nothing.
package com.umeng.example.analytics;

import android.content.Context;

public class MyUm {

	public static void ac(Context context) {
	}
}
