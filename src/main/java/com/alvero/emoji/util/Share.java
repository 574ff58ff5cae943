/*
 * Resolves an emotion's file URL to a local file. That file is then handed to QQ through an
 * ACTION_SEND intent, or to WeChat as an emoji message with a thumbnail drawn from the tapped
 * view. For a file: URL the local file is the URL's own path. Otherwise it is the path
 * ImageFileCache derives from e.file, so the image must already be stored under that name.
 */
package com.alvero.emoji.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.alvero.emoji.imageloader.ImageFileCache;
import com.alvero.emoji.model.Emotion;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXEmojiObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;

/**
 * Sends an emotion's image file to QQ or WeChat: the cached download, or the file itself for a
 * file: URL.
 */
public class Share {

	public static final String QQ_PACKAGE = "com.tencent.mobileqq";
	private static final int THUMB_SIZE = 120;

	private static File getImageFile(Emotion e) {
		try {
			// A malformed URL throws and falls through to the cache path, as any non-file protocol
			// does.
			URL url = new URL(e.file);
			if (url.getProtocol().equals("file")) {
				return new File(url.getFile());
			}
		} catch (Exception ex) {
		}
		ImageFileCache cache = new ImageFileCache();
		return new File(cache.getDirectory(), cache.convertUrlToFileName(e.file));
	}

	public static void shareToQQ(Context context, Emotion e) {
		File file = getImageFile(e);
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setPackage(QQ_PACKAGE);
		// Anything whose type is not "gif" is sent as image/jpeg.
		intent.setType("gif".equals(e.type) ? "image/gif" : "image/jpeg");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			// When no activity in the QQ package accepts the intent, a toast is shown instead.
			context.startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(context, "没有安装QQ", Toast.LENGTH_LONG).show();
		}
	}

	public static boolean sendToWeiXin(IWXAPI api, View v, Emotion e, String title) {
		File file = getImageFile(e);
		// Returns false without building a WeChat request when the file is absent.
		if (!file.exists()) {
			Log.w("Share", "no image file for " + e.file);
			return false;
		}
		WXMediaMessage msg = new WXMediaMessage(new WXEmojiObject(file.getPath()));
		msg.title = title;
		msg.description = title;
		msg.thumbData = createThumb(v);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The timestamp gives each request its own transaction string.
		req.transaction = "emoji" + System.currentTimeMillis();
		req.message = msg;
		req.scene = SendMessageToWX.Req.WXSceneSession;
		return api.sendReq(req);
	}

	// The picked grid cell drawn into a small JPEG; null while the cell has no size.
	private static byte[] createThumb(View v) {
		if (v == null || v.getWidth() <= 0 || v.getHeight() <= 0) {
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bitmap));
		// The thumbnail is always squeezed to 120x120, whatever the cell's aspect ratio.
		Bitmap thumb = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		thumb.compress(Bitmap.CompressFormat.JPEG, 85, out);
		return out.toByteArray();
	}
}
