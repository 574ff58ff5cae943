/*
 * Drives the keyword search screens end to end on data pulled by the floating-button service:
 * keyword groups, typed and keyboard searches, paging when the finger lifts at the bottom, sending
 * to QQ or WeChat, and back navigation. Where requests are checked, the request log is started
 * only after the pull has finished, so it holds just the traffic of the steps that follow. A send
 * is checked through the started Intent and the favourites table, and must also be reported with a
 * POST whose body carries the emotion's type and its URL-encoded thumb and file.
 */
package com.alvero.emoji;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ScrollView;

import com.alvero.emoji.model.Emotion;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SearchTest extends ScreensBase {

	/**
	 * Builds the exact line the relay logs for a report (method, URI, then body) and waits until
	 * it occurs exactly times times, so one report too many or too few keeps the condition false.
	 */
	private void waitReported(final Emotion e, final int times) throws Exception {
		final String report = "POST http://backend.example/emoji/getemotion t=" + e.type + "&tu=" + URLEncoder.encode(e.thumb, "UTF-8")
				+ "&fu=" + URLEncoder.encode(e.file, "UTF-8");
		waitFor("getemotion", new Callable<Boolean>() {
			public Boolean call() {
				return Collections.frequency(requests, report) == times;
			}
		});
	}

	private static void enter(EditText key, String text) {
		key.setText(text);
		// A key-down and key-up pair of Enter, as a hardware keyboard sends it; the tests expect a
		// search from it.
		key.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		key.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
	}

	/** Lifts the finger with the results scrolled to the bottom, which asks for the next page. */
	private static void liftAtBottom(Activity a) {
		ScrollView sv = (ScrollView) a.findViewById(R.id.gridScroll);
		// The offset is content height minus viewport height, e.g. 1200 and 800 give 400, the last
		// position the scroll view can reach.
		sv.scrollTo(0, a.findViewById(R.id.gridLinear).getHeight() - sv.getHeight());
		sv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
	}

	private static void back(Activity a) {
		// Only the key-down is dispatched.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void searchFromMainScreenPagesPicksAndReportsSends() throws Exception {
		pullData();
		logRequests();
		installQQAndWeChat();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.openSearch(null);
		Intent intent = started(main);
		assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
		SearchActivity a = start(SearchActivity.class, intent);
		View page = a.findViewById(R.id.FloatSearch_cont);
		// The parent of a group's label holds that group's keywords, so these checks tell apart
		// which keyword sits in which group.
		View animals = (View) find(page, "动物").getParent();
		assertNotNull(find(animals, "熊猫"));
		assertNull(find(animals, "难过"));
		assertNotNull(find((View) find(page, "心情").getParent(), "难过"));
		find(page, "开心").performClick();
		// The first page has 6 cells; lifting at the bottom loads 3 more, giving the 9 below.
		waitCells(a, 6);
		liftAtBottom(a);
		Emotion e = pick(a, 9, 0);
		waitPreview(a, e);
		assertTrue(a.findViewById(R.id.btnSendQQ).isEnabled() && a.findViewById(R.id.btnSendWeixin).isEnabled());
		a.findViewById(R.id.btnSendQQ).performClick();
		assertSent(started(a), QQ, e);
		a.findViewById(R.id.btnSendWeixin).performClick();
		assertSent(started(a), WX, e);
		// Two sends of the same emotion must give two reports.
		waitReported(e, 2);
		// The first goBack leaves the results for the keyword page and keeps the screen open; the
		// second finishes it.
		a.goBack(null);
		assertNotNull(find(page, "开心"));
		assertFalse(a.isFinishing());
		a.goBack(null);
		assertTrue(a.isFinishing());
	}

	@Test
	public void typedKeywordSearchesButEmptyOrUnknownOnesDoNot() throws Exception {
		pullData();
		logRequests();
		SearchActivity a = start(SearchActivity.class, QQ);
		View page = a.findViewById(R.id.FloatSearch_cont);
		EditText key = (EditText) a.findViewById(R.id.txt_keyword);
		// Searching with an empty field must show no dialog and send no request.
		find(a.getWindow().getDecorView(), "搜索").performClick();
		settle(300);
		assertNull(ShadowDialog.getLatestDialog());
		assertTrue(requests.isEmpty());
		enter(key, "xyzzy");
		// A keyword with no match logs under the QQTHEME tag, and its dialog is already dismissed
		// by the time the log appears.
		waitFor("no match logged", new Callable<Boolean>() {
			public Boolean call() {
				return !ShadowLog.getLogsForTag("QQTHEME").isEmpty();
			}
		});
		assertEquals("抓取失败，没有parse出数据。", ShadowLog.getLogsForTag("QQTHEME").get(0).msg);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNotNull(find(page, "开心"));
		enter(key, "哈哈");
		waitCells(a, 6);
		// Entry 0 is the unmatched keyword's request, so this hit is entry 1; its body is empty,
		// hence the trailing space after the URI, and pn=0 with rn=6 matches a first page of 6
		// cells.
		assertEquals("GET http://image.baidu.com/search/acjson?tn=resultjson_com&ipn=rj&word=" + URLEncoder.encode("哈哈", "UTF-8")
				+ "&pn=0&rn=6 ", requests.get(1));
		key.setText("熊猫");
		// The soft keyboard's search action searches too; the wait needs a third request and the
		// spideBaidu task finished before the word is checked.
		key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor("soft keyboard search", new Callable<Boolean>() {
			public Boolean call() {
				return requests.size() == 3 && !running("spideBaidu");
			}
		});
		assertTrue(requests.get(2), requests.get(2).contains("word=" + URLEncoder.encode("熊猫", "UTF-8") + "&"));
	}

	@Test
	public void floatSearchFromFloatWindowSendsToWeChatAndCloses() throws Exception {
		pullData();
		logRequests();
		installQQAndWeChat();
		FloatWindow w = start(FloatWindow.class, WX);
		find(w.getWindow().getDecorView(), "搜索").performClick();
		Intent intent = started(w);
		assertEquals(FloatSearch.class.getName(), intent.getComponent().getClassName());
		assertEquals(WX, intent.getStringExtra("packageName"));
		// Opening search closes the float window and passes the target package on in the Intent.
		assertTrue(w.isFinishing());
		FloatSearch s = start(FloatSearch.class, intent);
		View page = s.findViewById(R.id.FloatSearch_cont);
		find(page, "开心").performClick();
		waitCells(s, 6);
		liftAtBottom(s);
		// Back is pressed while the next page loads; once that page (pn=6, after the first 6
		// cells) has been fetched, the screen must still be open.
		back(s);
		waitFor("next page after back", new Callable<Boolean>() {
			public Boolean call() {
				return requests.toString().contains("&pn=6&") && !running("spideBaidu");
			}
		});
		settle(0);
		assertFalse(s.isFinishing());
		find(page, "哈哈").performClick();
		Emotion e = pick(s, 6, 0);
		sendAndClose(s, WX, e);
		waitReported(e, 1);
	}

	@Test
	public void floatSearchSendsToQQAndBackReturnsToFloatWindow() throws Exception {
		pullData();
		installQQAndWeChat();
		// No request log here, so reports are not checked.
		FloatSearch s = start(FloatSearch.class, QQ);
		find(s.findViewById(R.id.FloatSearch_cont), "开心").performClick();
		Emotion e = pick(s, 6, 0);
		sendAndClose(s, QQ, e);
		s = start(FloatSearch.class, QQ);
		// Back on a fresh search screen starts the float window for the same package and closes
		// the search.
		back(s);
		Intent intent = started(s);
		assertEquals(FloatWindow.class.getName(), intent.getComponent().getClassName());
		assertEquals(QQ, intent.getStringExtra("packageName"));
		assertTrue(s.isFinishing());
	}
}
