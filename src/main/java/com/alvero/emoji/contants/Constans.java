package com.alvero.emoji.contants;

public class Constans {
	/**
	 * Static and non-final, so any code may reassign it at runtime.
	 */
	public static String APP_ID="YOUR_WECHAT_APP_ID";
}
