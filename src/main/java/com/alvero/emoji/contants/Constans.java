/*
 * Holds one mutable static app id string shared across the app.
 */
package com.alvero.emoji.contants;

public class Constans {
	public static String APP_ID="YOUR_WECHAT_APP_ID";
}
