// Stand-in for WeChat's open SDK (not served by any registry here). WeChat itself is the host: a
// request goes to its package (com.tencent.mm) by an Intent, as one app hands data to another.
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class WXAPIFactory {

	public static final String WECHAT_PACKAGE = "com.tencent.mm";
	public static final String ACTION_SEND_REQ = "com.tencent.mm.sdk.openapi.SEND_REQ";

	public static IWXAPI createWXAPI(final Context context, final String appId, boolean checkSignature) {
		return new IWXAPI() {

			@Override
			public boolean registerApp(String id) {
				try {
					context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
					return true;
				} catch (PackageManager.NameNotFoundException e) {
					return false;
				}
			}

			@Override
			public boolean sendReq(BaseReq req) {
				Bundle extras = new Bundle();
				req.toBundle(extras);
				extras.putString("appId", appId);
				extras.putString("appPackage", context.getPackageName());
				Intent intent = new Intent(ACTION_SEND_REQ);
				intent.setPackage(WECHAT_PACKAGE);
				intent.putExtras(extras);
				if (!(context instanceof Activity)) {
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				if (context.getPackageManager().queryIntentActivities(intent, 0).isEmpty()) {
					return false;
				}
				try {
					context.startActivity(intent);
					return true;
				} catch (ActivityNotFoundException e) {
					return false;
				}
			}
		};
	}
}
