/*
 * Sends account requests to the server on background threads. Each public entry point builds a
 * task and starts a new thread, so it returns at once. A task first fetches a per-request token
 * through getToken, passes the token and the month or points to AESEncryptor.encrypt, and posts
 * userid, action and the encrypted target. On a 200 reply with r true, it stores score, viplevel
 * and vipexpire in settings and broadcasts ScoreChange. BuyVIPTask reports its outcome to a
 * Handler as codes 1 to 4, while OfferWallTask reports nothing back.
 */
package com.alvero.emoji.api;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alvero.emoji.util.AESEncryptor;
import com.alvero.emoji.util.DeviceUuidFactory;
import com.alvero.emoji.util.SettingUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class Api {

	/**
	 * One run per purchase request; the action string is buyvip, buysvip or upgradesvip, and month
	 * is the value encrypted into target.
	 */
	public class BuyVIPTask implements Runnable {
		private Context context;
		private Handler handler;
		private int month;
		private String action;
		private String userid;

		public BuyVIPTask(Handler hdl, Context con, int m) {
			this.context = con;
			this.handler = hdl;
			this.month = m;
			this.action = "buyvip";
			DeviceUuidFactory factory = new DeviceUuidFactory(con);
			// The device UUID serves as the user id and is resolved here on the caller's thread,
			// not in run.
			this.userid = factory.getDeviceUuid().toString();
		}

		public BuyVIPTask(Handler hdl, Context con, int m, String action) {
			this.context = con;
			this.handler = hdl;
			this.month = m;
			this.action = action;
			DeviceUuidFactory factory = new DeviceUuidFactory(con);
			this.userid = factory.getDeviceUuid().toString();
		}

		@Override
		public void run() {
			try {
				// Makes a separate blocking GET before the post; the returned token is the other
				// input to the encryption.
				String token = getToken(userid);

				URL url = new URL("http://backend.example/emoji/api");
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setReadTimeout(5000);
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setDoInput(true);
				conn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");

				// 计算加密信息

				String target = month + "";
				String encrypt = AESEncryptor.encrypt(token, target);

				// Each form value is URL-encoded so that characters such as '+' or '=' in the
				// ciphertext survive the form body.
				PrintWriter pw = new PrintWriter(conn.getOutputStream());
				pw.print("userid=" + URLEncoder.encode(userid, "UTF-8"));
				pw.print("&action=" + URLEncoder.encode(action, "UTF-8"));
				pw.print("&target=" + URLEncoder.encode(encrypt, "UTF-8"));
				pw.flush();
				pw.close();

				int code = conn.getResponseCode();
				if (200 == code) {
					InputStream instream = conn.getInputStream();

					ByteArrayOutputStream outStream = new ByteArrayOutputStream();
					byte[] data = new byte[1024];

					// Copies the body in 1024-byte chunks until read returns -1, then decodes the
					// whole body as UTF-8.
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

					// If r, score, viplevel or vipexpire is missing, org.json throws, and the
					// catch reports code 4.
					boolean r = json.getBoolean("r");
					if (r) {
						int score = json.getInt("score");
						// Overwrites the local balance, level and expiry with the server's values.
						// The broadcast that follows lets listeners reload them, and VIPActivity's
						// day count reads this VIPEXPIRE.
						SettingUtils.setSetting(context, "CURRENTSCORE", score);

						int viplevel = json.getInt("viplevel");
						SettingUtils.setSetting(context, "VIPLEVEL", viplevel);

						long vipexpire = json.getLong("vipexpire");
						SettingUtils
								.setSetting(context, "VIPEXPIRE", vipexpire);

						Intent intent = new Intent();
						intent.setAction("com.alvero.emoji.ScoreChange");
						context.sendBroadcast(intent);

						// 通知成功
						Message msg = new Message();
						msg.what = 1;
						handler.sendMessage(msg);
					} else {
						// 通知错误
						Message msg = new Message();
						msg.what = 2;
						handler.sendMessage(msg);
					}

				} else {
					// Non-200 statuses are logged and reported as code 3, without reading the
					// body.
					Log.e("buyVIP", "error,http code:" + code);

					// 通知错误
					Message msg = new Message();
					msg.what = 3;
					handler.sendMessage(msg);
				}

				conn.disconnect();
			} catch (Exception e) {
				e.printStackTrace();

				// 通知发生异常
				Message msg = new Message();
				// Network, encoding and JSON failures all arrive here, so the caller is told about
				// them as code 4.
				msg.what = 4;
				handler.sendMessage(msg);
			}
		}

	}

	/**
	 * Returns immediately; the result reaches the handler later from the worker thread.
	 */
	public void buyVIP(Handler hdl, Context context, int month) {
		BuyVIPTask task = new BuyVIPTask(hdl, context, month);
		new Thread(task).start();
	}

	public void buySVIP(Handler hdl, Context context, int month) {
		BuyVIPTask task = new BuyVIPTask(hdl, context, month, "buysvip");
		new Thread(task).start();
	}

	public void upgradeSVIP(Handler hdl, Context context) {
		// Month is fixed at 0 because the upgrade has no term.
		BuyVIPTask task = new BuyVIPTask(hdl, context, 0, "upgradesvip");
		new Thread(task).start();
	}

	/**
	 * Has the same request shape as BuyVIPTask, with action offerwall and the points encrypted
	 * into target. Success shows only through the settings and the ScoreChange broadcast, and
	 * failures appear only in the log.
	 */
	public class OfferWallTask implements Runnable {
		private Context context;
		private int points;
		private String userid;

		public OfferWallTask(Context con, int p) {
			this.context = con;
			this.points = p;
			DeviceUuidFactory factory = new DeviceUuidFactory(con);
			this.userid = factory.getDeviceUuid().toString();
		}

		@Override
		public void run() {
			try {
				String token = getToken(userid);

				URL url = new URL("http://backend.example/emoji/api");
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setReadTimeout(5000);
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setDoInput(true);
				conn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");

				// 计算加密信息

				String target = points + "";
				String encrypt = AESEncryptor.encrypt(token, target);

				PrintWriter pw = new PrintWriter(conn.getOutputStream());
				pw.print("userid=" + URLEncoder.encode(userid, "UTF-8"));
				pw.print("&action=" + URLEncoder.encode("offerwall", "UTF-8"));
				pw.print("&target=" + URLEncoder.encode(encrypt, "UTF-8"));
				pw.flush();
				pw.close();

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

					boolean r = json.getBoolean("r");
					if (r) {
						int score = json.getInt("score");
						SettingUtils.setSetting(context, "CURRENTSCORE", score);

						int viplevel = json.getInt("viplevel");
						SettingUtils.setSetting(context, "VIPLEVEL", viplevel);

						long vipexpire = json.getLong("vipexpire");
						SettingUtils
								.setSetting(context, "VIPEXPIRE", vipexpire);

						Intent intent = new Intent();
						intent.setAction("com.alvero.emoji.ScoreChange");
						context.sendBroadcast(intent);
					}

				} else {
					Log.e("offerWall", "error,http code:" + code);
				}

				conn.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	public void offerWall(Context context, int points) {
		OfferWallTask task = new OfferWallTask(context, points);
		new Thread(task).start();
	}

	/**
	 * Blocking GET, so it must run off the main thread. It returns the token for userid, or an
	 * empty string on a non-200 status, an r of false, or any exception.
	 */
	public String getToken(String userid) {
		String ret = "";

		try {
			URL url = new URL("http://backend.example/emoji/token?userid="
					+ userid);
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
				boolean r = json.getBoolean("r");
				if (r) {
					ret = json.getString("token");
				}
			}
		} catch (Exception e) {
			Log.d("", "GET ERROR:" + e.getMessage());
		}

		return ret;
	}

}
