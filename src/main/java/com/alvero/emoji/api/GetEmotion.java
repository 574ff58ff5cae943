/*
 * Reports an emotion to the server on a background thread. getemotion builds a SignOnTask and
 * starts it. The task skips local files and posts the type, thumbnail URL and file URL as form
 * fields t, tu and fu. It reads the reply without acting on it, so the caller gets no result and
 * failures appear only in the log.
 */
package com.alvero.emoji.api;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class GetEmotion {

	public class SignOnTask implements Runnable {
		private String etype;
		private String thumburl;
		private String fileurl;

		public SignOnTask(String et, String tu, String fu) {
			etype = et;
			thumburl = tu;
			fileurl = fu;
		}

		@Override
		public void run() {
			try {
				// 如果是本地文件，就不上传
				URL urlEmotion = new URL(fileurl);
				// Emotions held as file: URLs are local and are not reported. A string that is not
				// a valid URL throws and ends the task in the catch.
				if (urlEmotion.getProtocol().equals("file")) {
					return;
				}

				URL url = new URL("http://backend.example/emoji/getemotion");
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setReadTimeout(5000);
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setDoInput(true);
				conn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");

				PrintWriter pw = new PrintWriter(conn.getOutputStream());
				// A null argument makes URLEncoder.encode throw, so nothing is sent for that
				// emotion.
				pw.print("t=" + URLEncoder.encode(etype, "UTF-8"));
				pw.print("&tu=" + URLEncoder.encode(thumburl, "UTF-8"));
				pw.print("&fu=" + URLEncoder.encode(fileurl, "UTF-8"));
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

				} else {
					Log.e("GetEmotion", "error,http code:" + code);
				}

				conn.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void getemotion(String et, String tu, String fu) {
		SignOnTask task = new SignOnTask(et, tu, fu);
		new Thread(task).start();
	}
}
