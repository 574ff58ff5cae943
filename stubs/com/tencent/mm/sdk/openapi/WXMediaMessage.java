// Stand-in for WeChat's open SDK (not served by any registry here): only what the app calls.
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {

	public String title;

	public String description;

	public byte[] thumbData;

	public WXEmojiObject mediaObject;

	public WXMediaMessage(WXEmojiObject object) {
		this.mediaObject = object;
	}
}
