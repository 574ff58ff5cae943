/*
 * Tests MainActivity. Its menu tabs come from the menuitems table, and it restores the last tab
 * and scroll position on start. Log-on resets the score settings, favourites are capped, and
 * discovery reloads on Change. Previews are cached, two back presses leave, and the score page
 * shows its panels and VIP actions. A help screen opens on phones with a certain system property.
 * The static helpers here, such as start, tabs, tab, grid, item, sql, count and pick, are also
 * used by PackagesTest and FloatBtnServiceTest. sql and count each open their own DatabaseHelper
 * and close it before returning.
 */
package com.alvero.emoji;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvero.emoji.database.DatabaseHelper;
import com.alvero.emoji.database.MyEmotion;
import com.alvero.emoji.gifviewer.GifView;
import com.alvero.emoji.imageloader.ImageFileCache;
import com.alvero.emoji.model.Emotion;
import com.alvero.emoji.model.MenuItem;
import com.alvero.emoji.service.FloatBtnService;
import com.alvero.emoji.util.SettingUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {

	static MainActivity start() {
		// setup takes the activity through create, start and resume, so its views and tabs exist
		// on return.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Every title is followed by a comma, the last one too, so expected strings end with ",".
	 */
	static String tabs(Activity a) {
		ListView m = (ListView) a.findViewById(R.id.menuList);
		String s = "";
		for (int i = 0; i < m.getAdapter().getCount(); i++) {
			s += ((MenuItem) m.getAdapter().getItem(i)).title + ",";
		}
		return s;
	}

	static void tab(Activity a, int i) {
		ListView m = (ListView) a.findViewById(R.id.menuList);
		// performItemClick needs the row's child view, and subtracting the first visible position
		// turns an adapter position into a child index.
		m.performItemClick(m.getChildAt(i - m.getFirstVisiblePosition()), i, i);
	}

	static GridView grid(Activity a) {
		return (GridView) a.findViewById(R.id.gridEmotion);
	}

	static Emotion item(Activity a, int i) {
		return (Emotion) grid(a).getAdapter().getItem(i);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void sql(String s) {
		DatabaseHelper h = new DatabaseHelper(app());
		h.getWritableDatabase().execSQL(s);
		h.close();
	}

	static int count(String table) {
		DatabaseHelper h = new DatabaseHelper(app());
		Cursor c = h.getReadableDatabase().rawQuery("select count(*) from " + table, null);
		// count(*) returns exactly one row, so one moveToNext is enough.
		c.moveToNext();
		int n = c.getInt(0);
		c.close();
		h.close();
		return n;
	}

	/**
	 * Four events at 0, 1000, 2000 and 3000 ms with x fixed at 30; y moves in thirds, so 300 to 40
	 * gives about 300, 213.3, 126.7 and 40.
	 */
	static void drag(View v, float y0, float y1) {
		for (int i = 0; i < 4; i++) {
			int act = i == 0 ? MotionEvent.ACTION_DOWN : i == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			v.dispatchTouchEvent(MotionEvent.obtain(0, i * 1000, act, 30, y0 + (y1 - y0) * i / 3, 0));
		}
	}

	@Test
	public void startShowsTabsRestoresLastTabAndScrollLogsOnAndStartsService() throws Exception {
		String want = "常用,发现,";
		// Twelve extra package tabs make the menu long enough to scroll.
		for (int i = 1; i <= 12; i++) {
			sql("insert into menuitems(packageid,packagename) values (" + (100 + i) + ",'p" + i + "')");
			want += "p" + i + ",";
		}
		new Instrumentation().setInTouchMode(true);
		// Non-zero values let the wait below detect log-on: 7 + 2 + 5 = 14 until all three are
		// reset to 0.
		SettingUtils.setSetting(app(), "CURRENTSCORE", 7);
		SettingUtils.setSetting(app(), "VIPLEVEL", 2);
		SettingUtils.setSetting(app(), "VIPEXPIRE", 5L);
		MainActivity a = start();
		assertEquals(want + "+,", tabs(a));
		assertEquals(FloatBtnService.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
		waitFor("logon", new Callable<Boolean>() {
			public Boolean call() {
				return SettingUtils.getIntSetting(app(), "CURRENTSCORE") + SettingUtils.getIntSetting(app(), "VIPLEVEL")
						+ SettingUtils.getLongSetting(app(), "VIPEXPIRE") == 0;
			}
		});
		// Tab 1 is selected before the drag; the second activity shows btnChange, which belongs to
		// tab 1, so the last tab was restored.
		tab(a, 1);
		ListView m = (ListView) a.findViewById(R.id.menuList);
		// Dragging up from 300 to 40 scrolls the menu, and a first index above 0 must be saved.
		drag(m, 300, 40);
		int first = SettingUtils.getIntSetting(app(), "lastscrolledindex");
		assertTrue(first > 0);
		MainActivity b = start();
		assertNotNull(b.findViewById(R.id.btnChange));
		m = (ListView) b.findViewById(R.id.menuList);
		assertEquals(first, m.getFirstVisiblePosition());
		// The restored list matches both the saved first position and the saved pixel offset of
		// its top row.
		assertEquals(SettingUtils.getIntSetting(app(), "lastscrolledy"), m.getChildAt(0).getTop());
	}

	@Test
	public void favouritesShowThe30Newest() throws Exception {
		// 31 favourites are added; only 30 are shown, newest first, so f0 is dropped and f1 comes
		// last.
		for (int i = 0; i < 31; i++) {
			MyEmotion.add2Fav(app(), new Emotion(0, "gif", "file:/none/t" + i, "file:/none/f" + i, ""));
		}
		MainActivity a = start();
		assertEquals(30, grid(a).getAdapter().getCount());
		assertEquals("file:/none/f30", item(a, 0).file);
		assertEquals("file:/none/f1", item(a, 29).file);
	}

	@Test
	public void changeReloadsDiscoveryFromTheBackend() throws Exception {
		final MainActivity a = start();
		tab(a, 1);
		// The discovery grid stays empty until Change is pressed.
		assertEquals(0, grid(a).getAdapter().getCount());
		final String[] seen = { "" };
		for (int i = 0; i < 2; i++) {
			// Only an ACTION_UP is sent to the button, which is enough to trigger a reload.
			a.findViewById(R.id.btnChange).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
			waitFor("new batch", new Callable<Boolean>() {
				public Boolean call() {
					// Each round waits for 6 cells whose first file has not been seen yet; seen is
					// an array so the anonymous class can append to it.
					return grid(a).getAdapter().getCount() == 6 && !seen[0].contains(item(a, 0).file);
				}
			});
			assertTrue(item(a, 0).file.startsWith("http://127.0.0.1:" + server.getPort() + "/img/"));
			seen[0] += item(a, 0).file;
		}
		// A third press followed by leaving the tab: the third DiscoveryChange shows that the
		// batch still loads, and after settling the discovery view has not come back.
		a.findViewById(R.id.btnChange).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		tab(a, 0);
		waitFor("batch loaded after leaving the tab", new Callable<Boolean>() {
			public Boolean call() {
				int n = 0;
				for (Intent i : shadowOf((Application) app()).getBroadcastIntents()) {
					n += i.getAction().equals("com.alvero.emoji.DiscoveryChange") ? 1 : 0;
				}
				return n == 3;
			}
		});
		settle(0);
		assertNull(a.findViewById(R.id.btnChange));
	}

	/**
	 * settle lets the grid lay out first so getChildAt returns a cell; both send buttons must turn
	 * on at once, and the preview counts as loaded only when the drawable is non-null and differs
	 * from the loading one.
	 */
	static void pick(final MainActivity a, int cell) throws Exception {
		settle(0);
		a.selectEmotion(grid(a).getChildAt(cell));
		assertTrue(a.findViewById(R.id.btnSendQQ).isEnabled() && a.findViewById(R.id.btnSendWeixin).isEnabled());
		final Drawable loading = ((GifView) a.findViewById(R.id.gifView)).getDrawable();
		waitFor("preview", new Callable<Boolean>() {
			public Boolean call() {
				Drawable d = ((GifView) a.findViewById(R.id.gifView)).getDrawable();
				return d != null && d != loading;
			}
		});
	}

	@Test
	public void pickingAnEmotionDownloadsItsPreviewThenUsesTheCache() throws Exception {
		final String img = "http://127.0.0.1:" + server.getPort() + "/img/0/";
		// A favourite whose thumbnail and file are both served by the test server.
		MyEmotion.add2Fav(app(), new Emotion(0, "gif", img + "t/g1.gif", img + "g1.gif", ""));
		MainActivity a = start();
		final ImageFileCache cache = new ImageFileCache();
		waitFor("thumbnail", new Callable<Boolean>() {
			public Boolean call() {
				return cache.getImage(img + "t/g1.gif") != null;
			}
		});
		// The send buttons stay off until an emotion is picked.
		assertFalse(a.findViewById(R.id.btnSendQQ).isEnabled());
		pick(a, 0);
		assertNotNull(cache.getImage(img + "g1.gif"));
		// With the server stopped, a second pick of the same cell must still show a preview, which
		// proves it is read from the cache.
		server.stop();
		pick(a, 0);
	}

	@Test
	public void backTwiceWithin2sLeaves() {
		MainActivity a = start();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
		// Moving touchTime back 2000 ms puts the second press outside the window, so it shows the
		// toast again instead of finishing; the third press falls within 2 s of the second.
		a.touchTime -= 2000;
		a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(2, ShadowToast.shownToastCount());
		assertFalse(a.isFinishing());
		a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(a.isFinishing());
	}

	/**
	 * One digit per level panel, 1 when shown: "100" means only level 0 is visible.
	 */
	static String panels(Activity a) {
		String s = "";
		for (int id : new int[] { R.id.myscore_viplevel0, R.id.myscore_viplevel1, R.id.myscore_viplevel2 }) {
			s += a.findViewById(id).getVisibility() == View.VISIBLE ? "1" : "0";
		}
		return s;
	}

	static void opensVip(Activity a, int panel, int button, int action) {
		((ViewGroup) a.findViewById(panel)).getChildAt(button).performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(VIPActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(action, i.getIntExtra("action", 0));
	}

	@Test
	public void scorePageShowsLevelScoreGroupAndOpensVip() throws Exception {
		// A score of -1 lets the wait below see log-on reset it to 0.
		SettingUtils.setSetting(app(), "CURRENTSCORE", -1);
		setTopTask("com.example.home");
		MainActivity a = start();
		waitFor("logon", new Callable<Boolean>() {
			public Boolean call() {
				return SettingUtils.getIntSetting(app(), "CURRENTSCORE") == 0;
			}
		});
		a.selectTabApp();
		// Before any pull, the group text shows the default number 10000000.
		assertEquals("普通会员 永不过期 0 技术支持QQ群：10000000", text(a, R.id.myscore_viplevel) + " " + text(a, R.id.myscore_vipexpire)
				+ " " + text(a, R.id.myscore_score) + " " + text(a, R.id.myscore_qqgroup));
		assertEquals("100", panels(a));
		opensVip(a, R.id.myscore_viplevel0, 0, 1);
		opensVip(a, R.id.myscore_viplevel0, 1, 2);
		// 40 days ahead is 40 × 86,400,000 ms.
		long expire = System.currentTimeMillis() + 40 * 86400000L;
		String date = new SimpleDateFormat("yyyy.MM.dd").format(new Date(expire)) + " 过期";
		SettingUtils.setSetting(app(), "VIPLEVEL", 1);
		SettingUtils.setSetting(app(), "VIPEXPIRE", expire);
		SettingUtils.setSetting(app(), "CURRENTSCORE", 250);
		a.selectTabApp();
		assertEquals("VIP会员 " + date + " 250", text(a, R.id.myscore_viplevel) + " " + text(a, R.id.myscore_vipexpire) + " " + text(a, R.id.myscore_score));
		assertEquals("010", panels(a));
		opensVip(a, R.id.myscore_viplevel1, 0, 3);
		opensVip(a, R.id.myscore_viplevel1, 1, 5);
		SettingUtils.setSetting(app(), "VIPLEVEL", 2);
		a.selectTabApp();
		assertEquals("VVIP会员 " + date, text(a, R.id.myscore_viplevel) + " " + text(a, R.id.myscore_vipexpire));
		assertEquals("001", panels(a));
		opensVip(a, R.id.myscore_viplevel2, 0, 4);
		// The service is built from the intent MainActivity started; its pull sets the group
		// number, and the finally block destroys it even if the wait fails.
		ServiceController<FloatBtnService> s = Robolectric.buildService(FloatBtnService.class, shadowOf(a).getNextStartedService());
		s.create().startCommand(0, 1);
		try {
			waitFor("qq group", new Callable<Boolean>() {
				public Boolean call() {
					return SettingUtils.getStringSetting(app(), "qqgroup", "").equals("12345678") && pullDone();
				}
			});
		} finally {
			s.destroy();
		}
		a.selectTabApp();
		assertEquals("技术支持QQ群：12345678", text(a, R.id.myscore_qqgroup));
	}

	@Test
	public void miuiHelpOnFirstThreeStartsOfAMiuiPhoneOnly() {
		// Without the ro.miui.ui.version.name property, no activity is started.
		assertNull(shadowOf(start()).getNextStartedActivity());
		ShadowSystemProperties.override("ro.miui.ui.version.name", "V12");
		for (int i = 0; i < 4; i++) {
			Intent n = shadowOf(start()).getNextStartedActivity();
			// With the property set, starts 1 to 3 open MiuiHelpActivity and the fourth does not,
			// so the count carries over between separate activity instances.
			assertEquals(i < 3, n != null && n.getComponent().getClassName().equals(MiuiHelpActivity.class.getName()));
		}
	}

	@Test
	public void eachTabOpensWithItsViews() {
		sql("insert into menuitems(packageid,packagename) values (1,'p')");
		MainActivity a = start();
		// With one package installed, index 2 is its tab and 3 is "+"; the package list on "+" is
		// the only view here without gifView.
		int[] order = { 0, 1, 3, 2 };
		int[] views = { R.id.gridEmotion, R.id.btnChange, R.id.packageList, R.id.gridEmotion };
		for (int i = 0; i < 4; i++) {
			tab(a, order[i]);
			assertNotNull(a.findViewById(views[i]));
			assertEquals(i == 2, a.findViewById(R.id.gifView) == null);
		}
		a.selectTabApp();
		assertNotNull(a.findViewById(R.id.myscore_score));
		assertNotNull(a.findViewById(R.id.myscore_qqgroup));
	}
}
