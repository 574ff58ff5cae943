// Stand-in for WeChat's open SDK (not served by any registry here): only what the app calls.
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {

	/** True when WeChat is there to take this app's requests. */
	boolean registerApp(String appId);

	/** Hands the request to WeChat; true when WeChat could take it. */
	boolean sendReq(BaseReq req);
}
