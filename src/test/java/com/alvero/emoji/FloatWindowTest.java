/*
 * Tests the screens opened over a chat app: FloatWindow with its menu of tabs, package install and
 * score page; FloatWindowActivity with its TabHost of favourites; and the two search screens. Each
 * test opens a screen through the start helper from ScreensBase, most after pullData has filled
 * the tables. It then selects tabs, picks emotions and waits for previews through the other
 * ScreensBase helpers. tabs joins the menu titles with slashes so a whole tab bar compares as one
 * string. waitScoreChanges counts ScoreChange broadcasts that the application shadow has recorded.
 */
package com.alvero.emoji;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.alvero.emoji.api.Api;
import com.alvero.emoji.database.MyEmotion;
import com.alvero.emoji.model.Emotion;
import com.alvero.emoji.model.MenuItem;
import com.alvero.emoji.util.FileUtil;
import com.alvero.emoji.util.SettingUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class FloatWindowTest extends ScreensBase {

	private static String tabs(FloatWindow w) {
		ListView menu = (ListView) w.findViewById(R.id.menuList);
		StringBuilder sb = new StringBuilder();
		// Titles are read from the adapter's MenuItem objects, not from child views, so entries
		// scrolled out of view are still included.
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			sb.append(i > 0 ? "/" : "").append(((MenuItem) menu.getAdapter().getItem(i)).title);
		}
		return sb.toString();
	}

	/**
	 * The count covers every broadcast since the test began, so n is a running total; the score
	 * test waits for 1, then 2, then 3.
	 */
	private static void waitScoreChanges(final int n) throws Exception {
		waitFor(n + " ScoreChange", new Callable<Boolean>() {
			public Boolean call() {
				int count = 0;
				for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
					count += "com.alvero.emoji.ScoreChange".equals(i.getAction()) ? 1 : 0;
				}
				return count == n;
			}
		});
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void floatWindowShowsItsTabsInstallsAPackageAndPreviewsItsEmotions() throws Exception {
		pullData();
		final FloatWindow w = start(FloatWindow.class, QQ);
		// Before any install there are three entries, and index 2 is the "+" entry that opens the
		// package list.
		assertEquals("常用/发现/+", tabs(w));
		tab(w, 2);
		ListView list = (ListView) w.findViewById(R.id.packageList);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("开心表情包", ((TextView) row.findViewById(R.id.packageTitle)).getText().toString());
		// The installed package's tab is put just before "+", so the bar grows to four entries.
		row.findViewById(R.id.btnDownload).performClick();
		waitFor("package tab", new Callable<Boolean>() {
			public Boolean call() {
				return tabs(w).equals("常用/发现/开心表情包/+");
			}
		});
		// Index 2 is now the new package's tab, and its emotions come from the unzipped local
		// files, hence the file: prefix.
		tab(w, 2);
		Emotion e = pick(w, 3, 0);
		assertTrue(e.file.startsWith("file:"));
		waitPreview(w, e);
		assertTrue(w.findViewById(R.id.btnSend).isEnabled());
		// goBack accepts a null view and finishes the window.
		w.goBack(null);
		assertTrue(w.isFinishing());
	}

	@Test
	public void scorePageShowsTheVipBoughtWithCoinsAndOpensVipActions() throws Exception {
		pullData();
		FloatWindow w = start(FloatWindow.class, QQ);
		// Opening the window is expected to send the first ScoreChange, and offerWall and buyVIP
		// each send one more.
		waitScoreChanges(1);
		new Api().offerWall(w, 300);
		waitScoreChanges(2);
		new Api().buyVIP(new Handler(), w, 1);
		waitScoreChanges(3);
		w.selectTabApp();
		assertEquals("VIP会员", text(w, R.id.myscore_viplevel));
		// The expected date is built from the stored VIPEXPIRE with the page's yyyy.MM.dd pattern,
		// so the check does not depend on how long the purchase lasts.
		String expiry = new SimpleDateFormat("yyyy.MM.dd").format(new Date(SettingUtils.getLongSetting(w, "VIPEXPIRE")));
		assertEquals(expiry + " 过期", text(w, R.id.myscore_vipexpire));
		assertEquals("100", text(w, R.id.myscore_score));
		assertEquals("技术支持QQ群：12345678", text(w, R.id.myscore_qqgroup));
		// Of the level panels, only the level-1 one is shown for this VIP level.
		assertEquals(View.INVISIBLE, w.findViewById(R.id.myscore_viplevel0).getVisibility());
		assertEquals(View.VISIBLE, w.findViewById(R.id.myscore_viplevel1).getVisibility());
		find(w.findViewById(R.id.maincontent), "升级到VVIP").performClick();
		Intent vip = started(w);
		assertEquals(VIPActivity.class.getName(), vip.getComponent().getClassName());
		// The upgrade button sends action 5, the same code as the second button of the level-1
		// panel in MainActivityTest.
		assertEquals(5, vip.getIntExtra("action", 0));
	}

	/** A phone of 720 pixels across: the tab window's 200-pixel cells fit there side by side. */
	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void tabFloatWindowShowsFavouritesPreviewsThemAndOpensSearch() throws Exception {
		// The first discovery entry from the backend's JSON; its f value is the file that pick
		// must later report.
		JSONObject d = new JSONObject(new String(FileUtil.readBytes(new URL("http://backend.example/emoji/discovery").openStream()),
				"UTF-8")).getJSONArray("emotions").getJSONObject(0);
		MyEmotion.add2Fav(app(), new Emotion(0, d.getString("t"), d.getString("b"), d.getString("f"), ""));
		// A local jpg written to external storage becomes a second favourite, with its file URL
		// used as both thumbnail and file.
		File jpg = new File(Environment.getExternalStorageDirectory(), "PPEmoji/packages/2/p2.jpg");
		jpg.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(jpg);
		out.write(FileUtil.readBytes(getClass().getResourceAsStream("/standin/samples/pkg2/p2.jpg")));
		out.close();
		String url = jpg.toURI().toURL().toString();
		MyEmotion.add2Fav(app(), new Emotion(0, "jpg", url, url, ""));
		FloatWindowActivity a = start(FloatWindowActivity.class, QQ);
		TabHost tabs = (TabHost) a.findViewById(R.id.TabHost01);
		String titles = "";
		// Tabs are tagged tab_1 to tab_4, and their indicator labels are read through the shadows.
		for (int i = 1; i <= 4; i++) {
			titles += shadowOf(shadowOf(tabs).getSpecByTag("tab_" + i)).getIndicatorLabel() + " ";
		}
		assertEquals("常用 发现 动态 更多 ", titles);
		assertEquals(0, tabs.getCurrentTab());
		// Favourites come newest first, so cell 0 holds the jpg added last and cell 1 holds the
		// discovery entry.
		Emotion e = pick(a, 2, 0);
		GridView g = (GridView) a.findViewById(R.id.gridEmotion);
		View first = g.getChildAt(0), second = g.getChildAt(1);
		// The second cell starts at or after the first cell's right edge and has the same top, so
		// the two cells sit side by side on one row.
		assertTrue(first.getLeft() >= 0 && second.getLeft() >= first.getRight() && second.getTop() == first.getTop());
		assertEquals(url, e.file);
		waitPreview(a, e);
		e = pick(a, 2, 1);
		assertEquals(d.getString("f"), e.file);
		waitPreview(a, e);
		// Opening search passes the package name on and finishes this activity.
		find(a.getWindow().getDecorView(), "搜索").performClick();
		Intent search = started(a);
		assertEquals(FloatSearch.class.getName(), search.getComponent().getClassName());
		assertEquals(QQ, search.getStringExtra("packageName"));
		assertTrue(a.isFinishing());
	}

	@Test
	public void eachScreenOpensWithItsViewsInPlace() throws Exception {
		pullData();
		// Both search screens share these layout ids; tapping the keyword in FloatSearch_cont must
		// fill 6 cells, and only the id of the send button differs between the two screens.
		for (Class<? extends Activity> screen : new Class[] { SearchActivity.class, FloatSearch.class }) {
			Activity s = start(screen, QQ);
			assertNotNull(s.findViewById(R.id.txt_keyword));
			find(s.findViewById(R.id.FloatSearch_cont), "开心").performClick();
			waitCells(s, 6);
			for (int id : new int[] { R.id.gifView, R.id.gridScroll, R.id.gridLinear, R.id.gridTextMore, R.id.gridFooterGif,
					screen == FloatSearch.class ? R.id.btnSend : R.id.btnSendWeixin }) {
				assertNotNull(s.findViewById(id));
			}
		}
		FloatWindow w = start(FloatWindow.class, QQ);
		// views[i] is checked on tab i: the send button on favourites, the change button on
		// discovery and the package list on "+".
		int[] views = { R.id.btnSend, R.id.btnChange, R.id.packageList };
		for (int i = 0; i < views.length; i++) {
			tab(w, i);
			assertNotNull(w.findViewById(views[i]));
		}
		w.selectTabApp();
		assertNotNull(w.findViewById(R.id.myscore_score));
		assertNotNull(start(FloatWindowActivity.class, QQ).findViewById(R.id.gridEmotion));
	}
}
