/*
 * Builds a search request for one page, parses the JSON answer into Emotion objects, and merges
 * them into the caller's list. The two spideBaidu variants differ only in whether they replace or
 * append and in which code they send. Everything runs on the calling thread. Results come back
 * only through the handler's empty messages, and the caller reads the shared list afterwards.
 * spideBaiduGif stores a download in the ImageFileCache directory under the given name.
 */
package com.alvero.emoji.spider;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.alvero.emoji.imageloader.ImageFileCache;
import com.alvero.emoji.model.Emotion;
import com.alvero.emoji.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads Baidu's image search for animated images and downloads the picked image. Results and
 * failures are reported as Handler messages: 0 a new result list, 4 a further page, 3 the image
 * file is ready, 1 nothing could be parsed, 2 the fetch failed.
 */
public class Spider {

	private static final String SEARCH_URL = "http://image.baidu.com/search/acjson?tn=resultjson_com&ipn=rj&word=";
	private static final int PAGE_SIZE = 6;

	public void spideBaidu(Context context, String key, Handler handler, List<Emotion> result) {
		List<Emotion> found = new ArrayList<Emotion>();
		// Page 0 starts at offset 0. The list is cleared only when something was found, so a
		// failed search keeps the previous results.
		int code = fetchPage(key, 0, found);
		if (code == 0) {
			result.clear();
			addAll(result, found);
		}
		handler.sendEmptyMessage(code);
	}

	public void spideBaidu(Context context, String key, Handler handler, int page, List<Emotion> result) {
		List<Emotion> found = new ArrayList<Emotion>();
		int code = fetchPage(key, page, found);
		if (code == 0) {
			addAll(result, found);
			// Success is turned into code 4 so the handler can tell an appended page from a fresh
			// list. Codes 1 and 2 pass through unchanged.
			code = 4;
		}
		handler.sendEmptyMessage(code);
	}

	public void spideBaiduGif(String url, String fileName, Handler handler) {
		File file = new File(new ImageFileCache().getDirectory(), fileName);
		// The download goes to a ".part" file and is renamed afterwards, so the final name exists
		// only once the whole body has been copied. On failure the partial file is deleted and
		// code 2 is sent.
		File tmp = new File(file.getPath() + ".part");
		try {
			URLConnection conn = new URL(url).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			FileUtil.copy(conn.getInputStream(), new FileOutputStream(tmp));
			if (!tmp.renameTo(file)) {
				throw new IOException("rename failed: " + file);
			}
			handler.sendEmptyMessage(3);
		} catch (IOException e) {
			Log.w("Spider", "download failed: " + url, e);
			tmp.delete();
			handler.sendEmptyMessage(2);
		}
	}

	// Each emotion's id is its place in the list, so ids stay unique as pages are appended.
	private void addAll(List<Emotion> result, List<Emotion> found) {
		for (Emotion e : found) {
			// If the list already holds 6 items, the next page's first item gets id 6.
			e.id = result.size();
			result.add(e);
		}
	}

	private int fetchPage(String key, int page, List<Emotion> found) {
		String json;
		try {
			// pn is an item offset, not a page number: page 2 with PAGE_SIZE 6 gives pn=12&rn=6.
			URL url = new URL(SEARCH_URL + URLEncoder.encode(key, "UTF-8") + "&pn=" + page * PAGE_SIZE
					+ "&rn=" + PAGE_SIZE);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return 2;
			}
			json = new String(FileUtil.readBytes(conn.getInputStream()), "UTF-8");
			conn.disconnect();
		} catch (IOException e) {
			Log.w("Spider", "search failed: " + key, e);
			return 2;
		}
		try {
			JSONArray data = new JSONObject(json).getJSONArray("data");
			for (int i = 0; i < data.length(); i++) {
				JSONObject item = data.getJSONObject(i);
				String thumb = item.optString("thumbURL", "");
				if (thumb.length() == 0) {
					continue;
				}
				// For the full image, hoverURL is preferred, then middleURL, and finally the
				// thumbnail itself.
				String file = item.optString("hoverURL", "");
				if (file.length() == 0) {
					file = item.optString("middleURL", thumb);
				}
				// Any type other than "gif", including a missing one, is recorded as jpg.
				String type = "gif".equals(item.optString("type")) ? "gif" : "jpg";
				found.add(new Emotion(0, type, thumb, file, ""));
			}
		} catch (Exception e) {
			Log.w("Spider", "unreadable answer for " + key, e);
		}
		// Code 1 means the request succeeded but yielded no usable item.
		return found.isEmpty() ? 1 : 0;
	}
}
