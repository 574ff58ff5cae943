/*
 * Extracts a zip archive on the calling thread and reports progress through UnzipCallBack. Each
 * entry's stream is copied and closed by FileUtil.copy. The archive itself is closed in the
 * finally block whether extraction succeeds or fails.
 */
package com.alvero.emoji.unzip;

import android.util.Log;

import com.alvero.emoji.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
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
			// The count includes directory entries, so prog reaches max on the last entry: with 10
			// entries, the last call is run(10, 10).
			int max = zip.size();
			int prog = 0;
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File target = new File(tarDir, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
				} else {
					// Parent directories are created here because a file entry can appear without
					// a preceding directory entry.
					target.getParentFile().mkdirs();
					FileUtil.copy(zip.getInputStream(entry), new FileOutputStream(target));
				}
				prog++;
				callback.run(max, prog);
			}
		} catch (IOException e) {
			Log.w("ZipTool", "unzip failed: " + zipFile, e);
			// Entries extracted before the failure stay on disk and have already been reported
			// through run.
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
