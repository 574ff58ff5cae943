/*
 * Logs the device on with the server and refreshes its stored coin balance, VIP level and VIP
 * expiry. logon starts a LogonTask on a new thread, and the task sends the device UUID as the
 * userid query parameter in a GET. On a 200 reply with r true, it writes score, viplevel and
 * vipexpire to settings and broadcasts ScoreChange. Unlike Api's requests, it sends no token or
 * encrypted field and reports nothing to its caller.
 */
package com.alvero.emoji.api;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alvero.emoji.util.DeviceUuidFactory;
import com.alvero.emoji.util.SettingUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class Logon {

	public class LogonTask implements Runnable {
		private Context context;
		private String userid;

		public LogonTask(Context con) {
			this.context = con;
			DeviceUuidFactory factory = new DeviceUuidFactory(this.context);
			// The UUID is resolved on the caller's thread when the task is built.
			this.userid = factory.getDeviceUuid().toString();
		}

		@Override
		public void run() {
			try {
				URL url = new URL(
						"http://backend.example/emoji/logon?userid="
								+ this.userid);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setReadTimeout(5000);
				conn.setRequestMethod("GET");

				int code = conn.getResponseCode();
				if (200 == code) {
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
					// A false r leaves the stored values as they were. A missing field throws, and
					// the exception is only printed.
					boolean r = json.getBoolean("r");
					if (r) {
						int score = json.getInt("score");
						SettingUtils
								.setSetting(this.context, "CURRENTSCORE", score);

						int viplevel = json.getInt("viplevel");
						SettingUtils
								.setSetting(this.context, "VIPLEVEL", viplevel);

						long vipexpire = json.getLong("vipexpire");
						SettingUtils
								.setSetting(this.context, "VIPEXPIRE", vipexpire);

						Intent intent = new Intent();
						intent.setAction("com.alvero.emoji.ScoreChange");
						this.context.sendBroadcast(intent);
					}

				} else {
					Log.e("Logon", "error,http code:" + code);
				}

				conn.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void logon(Context context) {
		LogonTask task = new LogonTask(context);
		new Thread(task).start();
	}
}
