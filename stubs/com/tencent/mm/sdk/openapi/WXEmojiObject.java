// Stand-in for WeChat's open SDK (not served by any registry here): only what the app calls.
package com.tencent.mm.sdk.openapi;

public class WXEmojiObject {

	public String emojiPath;

	public WXEmojiObject(String path) {
		this.emojiPath = path;
	}
}
