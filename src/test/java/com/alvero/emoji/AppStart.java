/*
 * A command-line entry point that runs the Screen test through JUnitCore, prints each failure's
 * trace, and exits with the result. Screen builds MainActivity under Robolectric, with AppTestBase
 * having started a local server and pointed the HTTP proxy at it. It then runs the service the
 * activity asked for, waits, and prints the menu tabs and the emotion grid.
 */
package com.alvero.emoji;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;

import com.alvero.emoji.model.Emotion;
import com.alvero.emoji.model.MenuItem;
import com.alvero.emoji.service.FloatBtnService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The start: runs the app's main screen under Robolectric against the stand-in server and prints
 * what it shows. Run by `mvn -B -q test-compile exec:java` (see README).
 */
public class AppStart {

	public static void main(String[] args) {
		// This is set before any test class starts, so Robolectric reads it when the runner
		// initialises.
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		Result result = JUnitCore.runClasses(Screen.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		// Exit status 0 on success and 1 otherwise, so scripts can check the result.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Screen extends AppTestBase {

		@Test
		public void show() throws Exception {
			System.out.println("stand-in server on 127.0.0.1:" + server.getPort());
			// The top task is set before the service starts, because the floating button service
			// reads it.
			setTopTask(app().getPackageName());
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			// The app starts its floating-button service; the host runs it here.
			Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			// The recorded intent is passed on so that the service receives the same extras the
			// activity sent.
			ServiceController<FloatBtnService> service = Robolectric.buildService(FloatBtnService.class, started);
			service.create().startCommand(0, 1);
			// Three seconds gives background loads time to finish while the main looper is drained
			// repeatedly.
			settle(3000);

			ListView menu = (ListView) activity.findViewById(R.id.menuList);
			StringBuilder tabs = new StringBuilder();
			for (int i = 0; i < menu.getAdapter().getCount(); i++) {
				// Tab titles are joined with " | ", with no separator before the first one.
				tabs.append(i == 0 ? "" : " | ").append(((MenuItem) menu.getAdapter().getItem(i)).title);
			}
			System.out.println("tabs: " + tabs);
			GridView grid = (GridView) activity.findViewById(R.id.gridEmotion);
			System.out.println("grid cells: " + grid.getAdapter().getCount());
			for (int i = 0; i < grid.getAdapter().getCount(); i++) {
				Emotion e = (Emotion) grid.getAdapter().getItem(i);
				System.out.println("  " + e.type + " " + e.thumb);
			}
			// The service is destroyed before the @After method stops the server.
			service.destroy();
		}
	}
}
