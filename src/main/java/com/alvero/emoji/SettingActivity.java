/*
 * Shows the settings screen: the app's version name, a support group number read from saved
 * settings with a string resource as its default, and a per-device client id. Click handlers copy
 * that id, start an update check or close the screen.
 */
package com.alvero.emoji;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.ClipboardManager;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alvero.emoji.update.SelfUpdate;
import com.alvero.emoji.util.DeviceUuidFactory;
import com.alvero.emoji.util.SettingUtils;

public class SettingActivity extends ActionBarActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		TextView curVer = (TextView) findViewById(R.id.setting_curver);
		curVer.setText(getVersionName());
		TextView group = (TextView) findViewById(R.id.setting_qqgroup);
		String qqgroup = this.getResources().getString(R.string.default_qqgroup);
		qqgroup = SettingUtils.getStringSetting(this, "qqgroup", qqgroup);
		group.setText( "技术支持QQ群："+qqgroup);
		TextView clientId =  (TextView) findViewById(R.id.setting_clientid);
		clientId.setText("客户端ID："+new DeviceUuidFactory(this).getDeviceUuid().toString());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}
	public void goBack(View v) {
		finish();
	}
	/**
	 * Puts the client id on the clipboard through the older text-only clipboard API and confirms
	 * with a toast.
	 */
	public void copyClientID(View v) {
		String clientid = new DeviceUuidFactory(this).getDeviceUuid().toString();
		ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		clipboardManager.setText(clientid);
		Toast.makeText(this, "客户端ID已经拷贝到剪切板中", Toast.LENGTH_LONG).show();
	}
	
	public void checkUpdate(View v) {
		SelfUpdate update = new SelfUpdate(this);
		update.CheckUpdate();
	}

	
	/**
	 * Asks the package manager for this app's own package with no extra flags; if the package
	 * cannot be found, "1.0" is returned instead.
	 */
	private String getVersionName() {
		PackageManager packageManager = getPackageManager();

		String s = "1.0";
		try {
			PackageInfo packInfo = packageManager.getPackageInfo(
					getPackageName(), 0);
			s = packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return s;
	}
}
