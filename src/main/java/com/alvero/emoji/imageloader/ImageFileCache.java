/*
 * Turns a URL into a fixed path in a cache directory on external storage and writes bitmaps there.
 * getImage and saveBitmap both build that path from getDirectory plus convertUrlToFileName, so one
 * URL always maps to one file. Share uses the same pair to find an emotion's downloaded image.
 */
package com.alvero.emoji.imageloader;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;

/**
 * Images on external storage, one file per URL, named by the URL's MD5.
 */
public class ImageFileCache {

	private static final String CACHE_DIR = "/PPEmoji/cache";

	public String getDirectory() {
		File dir = new File(Environment.getExternalStorageDirectory() + CACHE_DIR);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getPath();
	}

	/**
	 * The MD5 digest is 16 bytes, which gives 32 lowercase hex characters plus ".cache". A missing
	 * digest or charset is rethrown as an unchecked exception.
	 */
	public String convertUrlToFileName(String url) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(url.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff turns a negative byte such as -1 into 255, so it prints as
				// "ff" and not as a sign-extended value.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString() + ".cache";
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The cached file's path, or null when the URL is not cached.
	 */
	public String getImage(String url) {
		File file = new File(getDirectory(), convertUrlToFileName(url));
		return file.exists() ? file.getPath() : null;
	}

	public void saveBitmap(Bitmap bitmap, String url) {
		if (bitmap == null) {
			return;
		}
		File file = new File(getDirectory(), convertUrlToFileName(url));
		// The bitmap is written under a ".tmp" name and renamed only after the stream is closed,
		// so the cache name appears only once the PNG is complete.
		File tmp = new File(file.getPath() + ".tmp");
		try {
			OutputStream out = new FileOutputStream(tmp);
			try {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
			tmp.renameTo(file);
		} catch (IOException e) {
			Log.w("ImageFileCache", "save failed: " + url, e);
			tmp.delete();
		}
	}
}
