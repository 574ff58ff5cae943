// Stand-in for WeChat's open SDK (not served by any registry here): only what the app calls.
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

public class SendMessageToWX {

	public static class Req extends BaseReq {

		public static final int WXSceneSession = 0;

		public WXMediaMessage message;

		public int scene;

		@Override
		public void toBundle(Bundle bundle) {
			bundle.putString("transaction", transaction);
			bundle.putInt("scene", scene);
			bundle.putString("title", message.title);
			bundle.putString("description", message.description);
			bundle.putByteArray("thumbData", message.thumbData);
			bundle.putString("emojiPath", message.mediaObject.emojiPath);
		}
	}
}
