/*
 * Tests buying, renewing and upgrading VIP levels with coins. A score page is prepared on the main
 * screen once its logon has written the score, coins are added through the offer wall, and a
 * VIPActivity opened from a labelled button carries an action number: 1 and 2 buy VIP and VVIP, 3
 * and 4 renew them, 5 upgrades VIP to VVIP. Each purchase goes through the backend, after which
 * the local score, level and expiry settings and the main screen's score are checked.
 */
package com.alvero.emoji;

import static com.alvero.emoji.SettingActivityTest.click;
import static com.alvero.emoji.SettingActivityTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvero.emoji.api.Api;
import com.alvero.emoji.util.AESEncryptor;
import com.alvero.emoji.util.DeviceUuidFactory;
import com.alvero.emoji.util.FileUtil;
import com.alvero.emoji.util.SettingUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VIPActivityTest extends AppTestBase {

	private MainActivity main;

	private static int setting(String key) {
		return SettingUtils.getIntSetting(app(), key);
	}

	private static void waitSetting(final String key, final int value) throws Exception {
		waitFor(key + " " + value, new Callable<Boolean>() {
			public Boolean call() {
				return setting(key) == value;
			}
		});
	}

	private static void waitToast(final String text) throws Exception {
		waitFor(text, new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** Starts the main screen, waits for its logon and shows the score page with the given coins. */
	private void scorePage(final int coins) throws Exception {
		// Setting -1 first lets the wait for 0 detect the score written at logon; a leftover 0
		// would pass before logon finished.
		SettingUtils.setSetting(app(), "CURRENTSCORE", -1);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitSetting("CURRENTSCORE", 0);
		SettingUtils.setSetting(app(), "lastselectedtab", -5);
		main.selectTabApp();
		// With zero coins nothing is credited and there is no redraw to wait for.
		if (coins > 0) {
			new Api().offerWall(main, coins);
			waitFor("redrawn score page", new Callable<Boolean>() {
				public Boolean call() {
					return text(main, R.id.myscore_score).equals("" + coins);
				}
			});
		}
	}

	private VIPActivity open(String button, int action) {
		click(main, button);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(VIPActivity.class.getName(), intent.getComponent().getClassName());
		// getIntExtra falls back to 0, so a missing action extra fails this check.
		assertEquals(action, intent.getIntExtra("action", 0));
		return Robolectric.buildActivity(VIPActivity.class, intent).setup().get();
	}

	private static String price(VIPActivity vip, int position) throws Exception {
		((Spinner) vip.findViewById(R.id.vip_spinner)).setSelection(position);
		settle(0);
		TextView t = (TextView) vip.findViewById(R.id.vip_price);
		// Returns the price text tagged with its color; in these tests red shows when the price is
		// above the coins held, e.g. 1800 against 1500 coins, and blue when they suffice.
		return t.getText() + (t.getCurrentTextColor() == Color.RED ? " red" : t.getCurrentTextColor() == Color.BLUE ? " blue" : " ?");
	}

	private static long plusMonths(long from, int months) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(from);
		// Calendar clamps at month end, e.g. 31 January plus one month gives the last day of
		// February, so expected expiries follow calendar months rather than a fixed number of
		// days.
		c.add(Calendar.MONTH, months);
		return c.getTimeInMillis();
	}

	private void buy(VIPActivity vip, String button) throws Exception {
		// Cleared first so a success toast from an earlier purchase can't satisfy the wait.
		ShadowToast.reset();
		click(vip, button);
		waitToast("升级成功");
		assertTrue(vip.isFinishing());
	}

	@Test
	public void tooFewCoinsShowDialogThenSvipIsBoughtThroughTheBackend() throws Exception {
		scorePage(1500);
		VIPActivity vip = open("开通VVIP", 2);
		// Position 2 costs 1800, more than the 1500 coins, so confirming shows the
		// not-enough-coins dialog instead of buying.
		assertEquals("需要金币：1800 red", price(vip, 2));
		click(vip, "确认升级");
		assertEquals("金币不足", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
		assertEquals("需要金币：1000 blue", price(vip, 1));
		// Position 1 costs 1000; the expiry must fall three months after some time between just
		// before and just after the purchase.
		long before = System.currentTimeMillis();
		buy(vip, "确认升级");
		assertEquals(500, setting("CURRENTSCORE"));
		assertEquals(2, setting("VIPLEVEL"));
		long expire = SettingUtils.getLongSetting(app(), "VIPEXPIRE");
		assertTrue(expire >= plusMonths(before, 3) && expire <= plusMonths(System.currentTimeMillis(), 3));
		assertEquals("500", text(main, R.id.myscore_score));
		assertEquals("VVIP会员", text(main, R.id.myscore_viplevel));
	}

	@Test
	public void vipIsRenewedUpgradedAndSvipRenewed() throws Exception {
		scorePage(10000);
		// The default position 0 of VIP costs 200, leaving 9800.
		buy(open("开通VIP", 1), "确认升级");
		assertEquals(9800, setting("CURRENTSCORE"));
		long expire = SettingUtils.getLongSetting(app(), "VIPEXPIRE");

		VIPActivity vip = open("VIP续费", 3);
		// Renewal position 3 costs 1800 and adds twelve months to the current expiry.
		assertEquals("需要金币：1800 blue", price(vip, 3));
		buy(vip, "确认续费");
		assertEquals(8000, setting("CURRENTSCORE"));
		assertEquals(1, setting("VIPLEVEL"));
		assertEquals(plusMonths(expire, 12), SettingUtils.getLongSetting(app(), "VIPEXPIRE"));
		expire = plusMonths(expire, 12);

		vip = open("升级到VVIP", 5);
		assertFalse(vip.findViewById(R.id.vip_spinner).isEnabled());
		String shown = text(vip, R.id.vip_price);
		// The upgrade price follows the full-width colon; the upgrade raises the level but keeps
		// the expiry.
		int cost = Integer.parseInt(shown.substring(shown.indexOf('：') + 1));
		buy(vip, "确认升级");
		assertEquals(8000 - cost, setting("CURRENTSCORE"));
		assertEquals(2, setting("VIPLEVEL"));
		assertEquals(expire, SettingUtils.getLongSetting(app(), "VIPEXPIRE"));

		buy(open("VVIP续费", 4), "确认续费");
		// VVIP renewal at its default position 0 costs 400 and adds one month.
		assertEquals(8000 - cost - 400, setting("CURRENTSCORE"));
		assertEquals(plusMonths(expire, 1), SettingUtils.getLongSetting(app(), "VIPEXPIRE"));
		assertEquals("" + (8000 - cost - 400), text(main, R.id.myscore_score));
	}

	@Test
	public void refusalsAndNetworkErrorsAreToasted() throws Exception {
		scorePage(0);
		// Coins are set only locally, so the backend refuses the purchase and the local score is
		// left untouched.
		SettingUtils.setSetting(app(), "CURRENTSCORE", 5000);
		VIPActivity vip = open("开通VIP", 1);
		click(vip, "确认升级");
		waitToast("升级失败，服务器返回错误");
		assertFalse(vip.isFinishing());
		assertEquals(5000, setting("CURRENTSCORE"));

		String user = new DeviceUuidFactory(app()).getDeviceUuid().toString();
		HttpURLConnection c = (HttpURLConnection) new URL("http://backend.example/emoji/api").openConnection();
		c.setDoOutput(true);
		// A credit request whose target comes from AESEncryptor.encrypt with wrong is refused; the
		// later credit of 1 leaves the score at 1, so the refused 1000 was never added.
		c.getOutputStream().write(("userid=" + user + "&action=offerwall&target=" + AESEncryptor.encrypt("wrong", "1000")).getBytes("UTF-8"));
		assertEquals("{\"r\":false}", new String(FileUtil.readBytes(c.getInputStream()), "UTF-8"));
		new Api().offerWall(vip, 1);
		waitSetting("CURRENTSCORE", 1);

		SettingUtils.setSetting(app(), "CURRENTSCORE", 5000);
		// With the server stopped the purchase fails with the exception toast and the screen stays
		// open.
		server.stop();
		click(vip, "确认升级");
		waitToast("升级失败，异常");
		assertFalse(vip.isFinishing());
	}

	@Test
	public void screenShowsTitleAndPricePerAction() throws Exception {
		SettingUtils.setSetting(app(), "CURRENTSCORE", 600);
		// 600 coins and an expiry 100 days ahead are stored before any screen is built.
		SettingUtils.setSetting(app(), "VIPEXPIRE", System.currentTimeMillis() + 100 * 86400000L);
		String[] shown = { "升级到VIP 确认升级", "升级到VVIP会员 确认升级", "VIP续费 确认续费", "VVIP续费 确认续费", "升级到VVIP会员 确认升级" };
		VIPActivity vip = null;
		for (int action = 1; action <= 5; action++) {
			Intent intent = new Intent(app(), VIPActivity.class).putExtra("action", action);
			vip = Robolectric.buildActivity(VIPActivity.class, intent).setup().get();
			assertEquals(shown[action - 1], text(vip, R.id.vip_title) + " " + text(vip, R.id.vip_btnok));
			// Only the upgrade, action 5, locks the duration spinner.
			assertEquals(action != 5, vip.findViewById(R.id.vip_spinner).isEnabled());
			if (action == 1 || action == 2) {
				int[] prices = { 200, 500, 900, 1800 };
				for (int i = 0; i < 4; i++) {
					// Buy prices scale with the level: the base 200, 500, 900 and 1800 times the
					// action, e.g. VVIP position 3 costs 3600, red above the 600 coins.
					int p = prices[i] * action;
					assertEquals("需要金币：" + p + (p > 600 ? " red" : " blue"), price(vip, i));
				}
			}
		}
		// After the loop vip is the upgrade screen, whose first option states a month count and
		// costs 700, above the coins held.
		assertEquals("4个月，需要金币：700 red", price(vip, 0));
	}
}
