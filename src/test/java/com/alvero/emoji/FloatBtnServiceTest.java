/*
 * Drives FloatBtnService under Robolectric and checks four things: that BootReceiver starts it,
 * that its one overlay view is shown only while certain packages are on top, that drags and taps
 * on that view work, and that its data pull fills the database and then waits an hour before
 * pulling again. Each test starts the service through start, which sets the top task before the
 * service is created and started. Visibility is checked with polling helpers rather than once. The
 * @After hook destroys any service a test leaves running.
 */
package com.alvero.emoji;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.alvero.emoji.bootreceiver.BootReceiver;
import com.alvero.emoji.service.FloatBtnService;
import com.alvero.emoji.util.PixelUtil;
import com.alvero.emoji.util.SettingUtils;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class FloatBtnServiceTest extends AppTestBase {

	/**
	 * Kept so stopService can destroy the service a test left running; a test that destroys it
	 * itself sets it to null so it is not destroyed twice.
	 */
	private ServiceController<FloatBtnService> service;

	@After
	public void stopService() {
		if (service != null) {
			service.destroy();
		}
	}

	/**
	 * The top task is set before create so the service's first check already sees that package;
	 * start overwrites the field without destroying the old controller, so callers destroy it
	 * first.
	 */
	private void start(String top) {
		setTopTask(top);
		service = Robolectric.buildService(FloatBtnService.class, new Intent(app(), FloatBtnService.class)).create().startCommand(0, 1);
	}

	private static List<View> views() {
		// The shadow records each view added through the window manager; the service's overlay is
		// expected to be its only entry.
		ShadowWindowManagerImpl wm = Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE));
		return wm.getViews();
	}

	/**
	 * Polled through waitFor because the change is not expected to happen inside setTopTask
	 * itself.
	 */
	private static void shows(final View v, final int visibility) throws Exception {
		waitFor("visibility " + visibility, new Callable<Boolean>() {
			public Boolean call() {
				return v.getVisibility() == visibility;
			}
		});
	}

	/**
	 * Down time, event time and meta state are all 0; x and y become the event's position.
	 */
	private static void touch(View v, int action, int x, int y) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	@Test
	public void bootAndUnlockStartTheService() {
		// getNextStartedService removes the intent it returns, so each pass of the loop checks
		// only the start caused by its own broadcast.
		for (String action : new String[] { Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_USER_PRESENT }) {
			app().sendBroadcast(new Intent(action));
			// Idling the main looper delivers the broadcast to the receiver before the check.
			shadowOf(android.os.Looper.getMainLooper()).idle();
			Intent i = shadowOf((Application) app()).getNextStartedService();
			assertEquals(FloatBtnService.class.getName(), i.getComponent().getClassName());
		}
		// Earlier starts were already consumed, so a null result shows that screen-off starts
		// nothing.
		new BootReceiver().onReceive(app(), new Intent(Intent.ACTION_SCREEN_OFF));
		assertNull(shadowOf((Application) app()).getNextStartedService());
	}

	@Test
	public void buttonShowsOverQQAndWeChatDragsTapsAndGoesOnDestroy() throws Exception {
		start("com.tencent.mobileqq");
		assertEquals(1, views().size());
		View v = views().get(0);
		shows(v, View.VISIBLE);
		setTopTask("com.example.home");
		shows(v, View.INVISIBLE);
		setTopTask("com.tencent.mm");
		shows(v, View.VISIBLE);
		// Down at (10,10) then a move to (150,250): lp.x of 140 is the pointer's x travel, 150 −
		// 10.
		touch(v, MotionEvent.ACTION_DOWN, 10, 10);
		touch(v, MotionEvent.ACTION_MOVE, 150, 250);
		WindowManager.LayoutParams lp = (WindowManager.LayoutParams) v.getLayoutParams();
		assertEquals(140, lp.x);
		// The saved point is the raw up position 160,260, not the layout position.
		touch(v, MotionEvent.ACTION_UP, 160, 260);
		assertEquals("160,260", SettingUtils.getIntSetting(app(), "point_x") + "," + SettingUtils.getIntSetting(app(), "point_y"));
		// A click right after a drag must start no activity.
		settle(0);
		v.performClick();
		assertNull(shadowOf((Application) app()).getNextStartedActivity());
		setTopTask("com.example.home");
		shows(v, View.INVISIBLE);
		setTopTask("com.tencent.mm");
		shows(v, View.VISIBLE);
		// Shown again, the button is centred on the saved x: 160 minus half of 50dp in pixels,
		// e.g. 160 − 25 = 135 at density 1.
		assertEquals(160 - PixelUtil.dip2px(app(), 50) / 2, ((WindowManager.LayoutParams) v.getLayoutParams()).x);
		// A fresh down with no move lets the click through, and the top package travels in the
		// packageName extra.
		touch(v, MotionEvent.ACTION_DOWN, 10, 10);
		v.performClick();
		Intent i = shadowOf((Application) app()).getNextStartedActivity();
		assertEquals(FloatWindow.class.getName(), i.getComponent().getClassName());
		assertEquals("com.tencent.mm", i.getStringExtra("packageName"));
		setTopTask("com.example.home");
		shows(v, View.INVISIBLE);
		service.destroy();
		service = null;
		// Destroying the service removes its overlay, and 1.5 s later a watched package on top
		// still does not show the old view.
		assertTrue(views().isEmpty());
		setTopTask("com.tencent.mobileqq");
		settle(1500);
		assertEquals(View.INVISIBLE, v.getVisibility());
	}

	@Test
	public void anEmptyTaskListHidesTheButtonAndTheServiceGoesOnWatching() throws Exception {
		start("com.tencent.mm");
		View v = views().get(0);
		shows(v, View.VISIBLE);
		ActivityManager am = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
		// An empty task list hides the button instead of stopping the watcher, since a later top
		// task shows it again.
		shadowOf(am).setTasks(Collections.<ActivityManager.RunningTaskInfo>emptyList());
		shows(v, View.INVISIBLE);
		setTopTask("com.tencent.mobileqq");
		shows(v, View.VISIBLE);
	}

	@Test
	public void dataPullFillsTablesAndSkipsWithinTheHour() throws Exception {
		start("com.tencent.mm");
		// The first start pulls data: 6 rows in allemotions, qqgroup set to 12345678 and pullDone
		// all hold.
		waitFor("pull", new Callable<Boolean>() {
			public Boolean call() {
				return MainActivityTest.count("allemotions") == 6 && SettingUtils.getStringSetting(app(), "qqgroup", "").equals("12345678") && pullDone();
			}
		});
		assertEquals("2 3 18", MainActivityTest.count("packages") + " " + MainActivityTest.count("hotwordscate") + " " + MainActivityTest.count("hotwords"));
		service.destroy();
		// Packages are cleared and the service restarted within the hour; the hide and show round
		// trip gives it time to act before the count is checked, and the table must stay empty.
		MainActivityTest.sql("delete from packages");
		start("com.tencent.mm");
		shows(views().get(0), View.VISIBLE);
		setTopTask("com.example.home");
		shows(views().get(0), View.INVISIBLE);
		assertEquals(0, MainActivityTest.count("packages"));
		service.destroy();
		// Moving lastpulldatatime back by an hour plus a second puts it past the interval, so the
		// next start pulls again even with an unwatched package on top.
		SettingUtils.setSetting(app(), "lastpulldatatime", System.currentTimeMillis() - AlarmManager.INTERVAL_HOUR - 1000);
		start("com.example.home");
		waitFor("pull after an hour", new Callable<Boolean>() {
			public Boolean call() {
				return MainActivityTest.count("packages") == 2 && pullDone();
			}
		});
	}
}
