package com.alvero.emoji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvero.emoji.database.DatabaseHelper;
import com.alvero.emoji.imageloader.ImageFileCache;
import com.alvero.emoji.model.Emotion;
import com.alvero.emoji.service.FloatBtnService;
import com.alvero.emoji.util.FileUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** Search, send and float window tests: data pulled by the real service, a request log, view lookups. */
abstract class ScreensBase extends AppTestBase {

	protected static final String QQ = "com.tencent.mobileqq", WX = WXAPIFactory.WECHAT_PACKAGE;

	protected final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private ServiceController<FloatBtnService> service;
	private HttpServer relay;

	/** Runs the floating-button service once, as the app does; it pulls packages, hot words and discovery. */
	protected void pullData() throws Exception {
		rows("select count(*) from allemotions"); // the app's first screen creates the database before the service pulls
		setTopTask("com.android.launcher");
		service = Robolectric.buildService(FloatBtnService.class).create().startCommand(0, 1);
		waitFor("data from the data server", new Callable<Boolean>() {
			public Boolean call() {
				return rows("select count(*) from allemotions") == 6 && pullDone();
			}
		});
	}

	/** Puts a relay between the app and the stand-in server that logs each request as "METHOD uri body". */
	protected void logRequests() throws IOException {
		relay = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		relay.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				byte[] body = FileUtil.readBytes(ex.getRequestBody());
				requests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + new String(body, "UTF-8"));
				HttpURLConnection c = (HttpURLConnection) ex.getRequestURI().toURL()
						.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", server.getPort())));
				c.setRequestMethod(ex.getRequestMethod());
				if (body.length > 0) {
					c.setDoOutput(true);
					c.getOutputStream().write(body);
				}
				int code = c.getResponseCode();
				byte[] answer = FileUtil.readBytes(code < 400 ? c.getInputStream() : c.getErrorStream());
				ex.getResponseHeaders().set("Content-Type", c.getContentType());
				ex.sendResponseHeaders(code, answer.length == 0 ? -1 : answer.length);
				ex.getResponseBody().write(answer);
				ex.close();
			}
		});
		relay.start();
		System.setProperty("http.proxyPort", String.valueOf(relay.getAddress().getPort()));
	}

	@After
	public void stopServiceAndRelay() {
		if (service != null) {
			service.destroy();
		}
		if (relay != null) {
			relay.stop(0);
		}
	}

	protected static int rows(String countSql, String... args) {
		DatabaseHelper hlp = new DatabaseHelper(app());
		try {
			return (int) DatabaseUtils.longForQuery(hlp.getReadableDatabase(), countSql, args);
		} finally {
			hlp.close();
		}
	}

	/** The view under root showing exactly this text, or null. */
	protected static View find(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = find(((ViewGroup) root).getChildAt(i), text);
				if (v != null) {
					return v;
				}
			}
		}
		return null;
	}

	protected static <T extends Activity> T start(Class<T> screen, String packageName) {
		return start(screen, new Intent(app(), screen).putExtra("packageName", packageName));
	}

	protected static <T extends Activity> T start(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().windowFocusChanged(true).get();
	}

	protected static Intent started(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	/** Taps a tab of the menu on the side, as the user does. */
	protected static void tab(Activity a, int index) {
		ListView menu = (ListView) a.findViewById(R.id.menuList);
		menu.performItemClick(menu.getAdapter().getView(index, null, menu), index, index);
	}

	protected static GridView waitCells(final Activity a, final int n) throws Exception {
		waitFor(n + " cells", new Callable<Boolean>() {
			public Boolean call() {
				GridView g = (GridView) a.findViewById(R.id.gridEmotion);
				return g != null && g.getAdapter() != null && g.getAdapter().getCount() == n && g.getChildCount() == n;
			}
		});
		return (GridView) a.findViewById(R.id.gridEmotion);
	}

	/** Waits for n cells in the emotion grid, then taps cell i (android:onClick selectEmotion); returns its emotion. */
	protected static Emotion pick(Activity a, int n, int i) throws Exception {
		GridView g = waitCells(a, n);
		g.getChildAt(i).performClick();
		return (Emotion) g.getAdapter().getItem(i);
	}

	/** Waits until the preview shows the emotion's image file. */
	protected static void waitPreview(Activity a, Emotion e) throws Exception {
		final ImageView v = (ImageView) a.findViewById(R.id.gifView);
		ImageFileCache cache = new ImageFileCache();
		final File f = e.file.startsWith("file:") ? new File(Uri.parse(e.file).getPath())
				: new File(cache.getDirectory(), cache.convertUrlToFileName(e.file));
		waitFor("preview of " + e.file, new Callable<Boolean>() {
			public Boolean call() {
				Drawable d = v.getDrawable();
				return f.exists() && d instanceof BitmapDrawable
						&& ((BitmapDrawable) d).getBitmap().sameAs(((BitmapDrawable) Drawable.createFromPath(f.getPath())).getBitmap());
			}
		});
	}

	/** Sends the previewed emotion with a float screen's send button; it goes to the app and the screen closes. */
	protected static void sendAndClose(Activity a, String packageName, Emotion e) throws Exception {
		waitPreview(a, e);
		assertTrue(a.findViewById(R.id.btnSend).isEnabled());
		a.findViewById(R.id.btnSend).performClick();
		assertSent(started(a), packageName, e);
		assertTrue(a.isFinishing());
	}

	protected static void installQQAndWeChat() {
		installApp(QQ, Intent.ACTION_SEND, "image/*");
		installApp(WX, WXAPIFactory.ACTION_SEND_REQ, null);
	}

	/** Checks that an emotion went to QQ or WeChat, with an image file that exists, and is now a favourite. */
	protected static void assertSent(Intent i, String packageName, Emotion e) {
		boolean weixin = packageName.equals(WX);
		assertEquals(weixin ? WXAPIFactory.ACTION_SEND_REQ : Intent.ACTION_SEND, i.getAction());
		assertEquals(packageName, i.getPackage());
		String path = weixin ? i.getStringExtra("emojiPath") : ((Uri) i.getParcelableExtra(Intent.EXTRA_STREAM)).getPath();
		assertTrue(path, new File(path).isFile());
		assertEquals(1, rows("select count(*) from myemotions where fileurl=?", e.file));
	}
}
