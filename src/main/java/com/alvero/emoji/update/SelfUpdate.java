/*
 * Fetches a version document on a new background thread and compares its "version" with the
 * installed versionName. When the fetched version is newer, it posts a dialog to the main looper
 * whose download button opens "url" with ACTION_VIEW. HTTP errors, JSON errors and missing keys
 * are only logged. The held context is used for the dialog later, so it must still be able to show
 * one when the answer arrives.
 */
package com.alvero.emoji.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alvero.emoji.util.FileUtil;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Asks the backend for the newest version and offers it in a dialog when it is newer than this
 * app's versionName.
 */
public class SelfUpdate {

	private static final String VERSION_URL = "http://backend.example/emoji/version";

	private Context context;
	private Handler handler;

	public SelfUpdate(Context context) {
		this.context = context;
		// The handler is bound to the main looper so that offerUpdate runs on the UI thread even
		// though the check runs on a worker thread.
		this.handler = new Handler(Looper.getMainLooper());
	}

	public void CheckUpdate() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(VERSION_URL).openConnection();
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(5000);
					if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
						Log.w("SelfUpdate", "version check failed: " + conn.getResponseCode());
						return;
					}
					JSONObject json = new JSONObject(new String(FileUtil.readBytes(conn.getInputStream()), "UTF-8"));
					conn.disconnect();
					// getString throws for a missing key; the catch below logs it.
					final String version = json.getString("version");
					final String url = json.getString("url");
					if (compareVersions(version, getVersionName()) > 0) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								offerUpdate(version, url);
							}
						});
					} else {
						Log.i("SelfUpdate", "no newer version than " + getVersionName());
					}
				} catch (Exception e) {
					Log.w("SelfUpdate", "version check failed", e);
				}
			}
		}).start();
	}

	private String getVersionName() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "1.0";
		}
	}

	// Compares dotted version numbers part by part: "1.10" is newer than "1.9".
	static int compareVersions(String a, String b) {
		String[] pa = a.split("\\.");
		String[] pb = b.split("\\.");
		// The shorter version is padded with zeros, so "1.2" equals "1.2.0". Comparing "2.0" with
		// "1.9", the first part decides: 2 > 1 returns 1.
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			int na = i < pa.length ? parsePart(pa[i]) : 0;
			int nb = i < pb.length ? parsePart(pb[i]) : 0;
			if (na != nb) {
				return na < nb ? -1 : 1;
			}
		}
		return 0;
	}

	private static int parsePart(String part) {
		try {
			return Integer.parseInt(part.trim());
		} catch (NumberFormatException e) {
			// A non-numeric part such as "beta" counts as 0, so "1.beta" equals "1.0".
			return 0;
		}
	}

	private void offerUpdate(String version, final String url) {
		// A finishing activity can no longer host a dialog window, so the offer is dropped.
		if (context instanceof Activity && ((Activity) context).isFinishing()) {
			return;
		}
		new AlertDialog.Builder(context)
				.setTitle("发现新版本 " + version)
				.setMessage("是否下载新版本？")
				.setPositiveButton("下载", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						if (!(context instanceof Activity)) {
							// Starting an activity from a context that is not an Activity requires
							// FLAG_ACTIVITY_NEW_TASK.
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						}
						context.startActivity(intent);
					}
				})
				.setNegativeButton("以后再说", null)
				.show();
	}
}
