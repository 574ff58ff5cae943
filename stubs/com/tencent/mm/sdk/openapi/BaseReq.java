// Stand-in for WeChat's open SDK (not served by any registry here): only what the app calls.
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

public abstract class BaseReq {

	public String transaction;

	/** Writes the request into the extras of the Intent that carries it to WeChat. */
	public abstract void toBundle(Bundle bundle);
}
