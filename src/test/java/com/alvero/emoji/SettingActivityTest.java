/*
 * Covers the settings screen, the update check and the MIUI help screen. The settings test walks
 * one screen through showing the version, support group and device ID, copying the ID, then
 * checking for updates while the server reports the same version, a newer one, and then is
 * stopped; the count of shown dialogs carries across those steps. A second test expects the main
 * screen to offer a newer version by itself at start.
 */
package com.alvero.emoji;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.alvero.emoji.util.DeviceUuidFactory;
import com.alvero.emoji.util.SettingUtils;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest extends AppTestBase {

	/**
	 * findViewsWithText searches the whole window by text; exactly one match is required, so a
	 * label shown twice fails here, and performClick must report a handled click.
	 */
	static void click(Activity a, String text) {
		ArrayList<View> found = new ArrayList<View>();
		a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		assertEquals(text, 1, found.size());
		assertTrue(found.get(0).performClick());
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Counts every dialog shown so far in the test, open or closed, and needs exactly n.
	 */
	private void waitDialogs(final int n) throws Exception {
		waitFor(n + " dialogs", new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getShownDialogs().size() == n;
			}
		});
	}

	@Test
	public void settingsShowIdsCopyTheIdAndCheckForUpdates() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.openSetting(null);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
		SettingActivity a = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
		String id = new DeviceUuidFactory(app()).getDeviceUuid().toString();
		assertEquals("1.0", text(a, R.id.setting_curver));
		assertEquals("技术支持QQ群：10000000", text(a, R.id.setting_qqgroup));
		assertEquals("客户端ID：" + id, text(a, R.id.setting_clientid));
		click(a, "复制客户端ID");
		ClipboardManager clip = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(id, clip.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("客户端ID已经拷贝到剪切板中", ShadowToast.getTextOfLatestToast());

		// A freshly built screen shows the stored group number, while the client ID stays the
		// same.
		SettingUtils.setSetting(app(), "qqgroup", "87654321");
		a = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
		assertEquals("技术支持QQ群：87654321", text(a, R.id.setting_qqgroup));
		assertEquals("客户端ID：" + id, text(a, R.id.setting_clientid));

		click(a, "检查更新");
		settle(1500);
		// With the server's version equal to the app's, a check given 1.5 s shows no dialog.
		assertEquals(0, ShadowDialog.getShownDialogs().size());
		server.setVersion("1.1");
		click(a, "检查更新");
		waitDialogs(1);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("发现新版本 1.1", shadowOf(dialog).getTitle());
		assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
		settle(0);
		// The positive button opens the download of the offered version as an ACTION_VIEW Intent.
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://backend.example/emoji/download/emoji-1.1.apk", view.getDataString());

		server.stop();
		click(a, "检查更新");
		settle(1500);
		// With the server stopped the check fails quietly: only the earlier dialog is counted and
		// the screen stays open.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertFalse(a.isFinishing());
	}

	@Test
	public void newerVersionIsOfferedOnTheMainScreenAtStart() throws Exception {
		server.setVersion("1.1");
		Robolectric.buildActivity(MainActivity.class).setup();
		waitDialogs(1);
		assertEquals("发现新版本 1.1", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
	}

	@Test
	public void miuiHelpOpensAndItsButtonClosesIt() throws Exception {
		MiuiHelpActivity a = Robolectric.buildActivity(MiuiHelpActivity.class).setup().get();
		click(a, "知道了");
		assertTrue(a.isFinishing());
	}
}
