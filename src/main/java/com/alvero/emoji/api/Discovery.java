/*
 * Fetches the emotion catalogue from the server with a GET and hands a non-empty emotions array to
 * DatabaseHelper.updateDiscovery. It then broadcasts DiscoveryChange so that screens can reload.
 * ReloadData is static and does its network I/O on the calling thread, so it must be called off
 * the main thread.
 */
package com.alvero.emoji.api;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alvero.emoji.database.DatabaseHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class Discovery {

	public static void ReloadData(Context context) {
		try {
			URL url = new URL("http://backend.example/emoji/discovery");
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(5000);

			conn.setRequestMethod("GET");

			if (200 == conn.getResponseCode()) {
				InputStream instream = conn.getInputStream();

				ByteArrayOutputStream outStream = new ByteArrayOutputStream();
				byte[] data = new byte[1024];

				while (true) {
					int len = instream.read(data);
					if (len == -1) {
						break;
					}
					outStream.write(data, 0, len);
				}
				instream.close();
				String strJson = new String(outStream.toByteArray(), "UTF-8");
				JSONObject json = new JSONObject(strJson);
				JSONArray arrayCates = json.getJSONArray("emotions");

				// An empty array leaves the stored data untouched and sends no broadcast.
				if (arrayCates.length() > 0) {
					DatabaseHelper hlp = DatabaseHelper
							.getInstance(context);
					hlp.updateDiscovery(arrayCates);

					Intent intent = new Intent();
					intent.setAction("com.alvero.emoji.DiscoveryChange");
					context.sendBroadcast(intent);
				}
			}
		} catch (Exception e) {
			// Network, HTTP and JSON failures, including a missing emotions key, are only logged.
			Log.d("", "GET ERROR:" + e.getMessage());
		}
	}
}
