package com.alvero.emoji.util;

import java.lang.reflect.Method;

public class MiPhone {

	private static final String KEY_MIUI_VERSION_NAME = "ro.miui.ui.version.name";

	/**
	 * MIUI sets its version name as a system property; other systems leave it empty.
	 */
	public static boolean isMiui() {
		try {
			Class<?> props = Class.forName("android.os.SystemProperties");
			Method get = props.getMethod("get", String.class, String.class);
			String version = (String) get.invoke(null, KEY_MIUI_VERSION_NAME, "");
			return version != null && version.length() > 0;
		} catch (Exception e) {
			return false;
		}
	}
}
