package com.alvero.emoji.unzip;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipTool {

	/**
	 * Extracts every entry of zipFile into tarDir, calling back after each entry with the entry
	 * count and how many are done.
	 */
	public static void unzip(String tarDir, String zipFile, UnzipCallBack callback) {
		ZipFile zip = null;
		try {
			zip = new ZipFile(zipFile);
			int max = zip.size();
			int prog = 0;
			byte[] buffer = new byte[4096];
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File target = new File(tarDir, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
				} else {
					target.getParentFile().mkdirs();
					InputStream in = zip.getInputStream(entry);
					OutputStream out = new FileOutputStream(target);
					try {
						int len;
						while ((len = in.read(buffer)) != -1) {
							out.write(buffer, 0, len);
						}
					} finally {
						out.close();
						in.close();
					}
				}
				prog++;
				callback.run(max, prog);
			}
		} catch (IOException e) {
			Log.w("ZipTool", "unzip failed: " + zipFile, e);
			callback.error();
		} finally {
			if (zip != null) {
				try {
					zip.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
