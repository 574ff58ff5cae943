// Stand-in for an ad SDK that can't be had here. Ads are not rebuilt: these calls do nothing.
package cn.gakix;

import android.content.Context;

public class ickveho {

	public static void a(Context context) {
	}

	public static void c(Context context) {
	}

	public static void d(Context context) {
	}
}
