/*
 * Tests package handling on the "+" tab of MainActivity: download, unzip, install and counting,
 * removal, a failed download with retry, a row reused for another package during a download,
 * installing a package whose folder is missing, and a package tab's emotions. The last test checks
 * that ZipTool reports an error for a damaged archive. packageList sets up most tests: it starts
 * MainActivity, runs the FloatBtnService the activity requested until its pull has filled
 * packages, then opens tab 2. row settles the layout before reading a child, because the list
 * changes after each download or removal.
 */
package com.alvero.emoji;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alvero.emoji.database.MyEmotion;
import com.alvero.emoji.model.Emotion;
import com.alvero.emoji.progress.CircleProgress;
import com.alvero.emoji.service.FloatBtnService;
import com.alvero.emoji.unzip.UnzipCallBack;
import com.alvero.emoji.unzip.ZipTool;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PackagesTest extends AppTestBase {

	/**
	 * Destroyed by stopService after each test, since packageList leaves the service running.
	 */
	private ServiceController<FloatBtnService> service;

	@After
	public void stopService() {
		if (service != null) {
			service.destroy();
		}
	}

	// the started service's data pull fills the packages table, then the "+" tab is opened
	private MainActivity packageList() throws Exception {
		setTopTask("com.example.home");
		MainActivity a = MainActivityTest.start();
		// The service is built from the intent MainActivity started, not from a new one.
		service = Robolectric.buildService(FloatBtnService.class, shadowOf(a).getNextStartedService()).create().startCommand(0, 1);
		waitFor("packages", new Callable<Boolean>() {
			public Boolean call() {
				return MainActivityTest.count("packages") == 2 && pullDone();
			}
		});
		// With nothing installed yet, index 2 is the "+" tab.
		MainActivityTest.tab(a, 2);
		return a;
	}

	private static View row(MainActivity a, int i) throws Exception {
		settle(0);
		return ((ListView) a.findViewById(R.id.packageList)).getChildAt(i);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * The first row's button installs or removes the package, depending on its label, and the wait
	 * ends when the tab's presence matches shown.
	 */
	private static void press(final MainActivity a, final String tab, final boolean shown) throws Exception {
		row(a, 0).findViewById(R.id.btnDownload).performClick();
		waitTab(a, tab, shown);
	}

	private static void waitTab(final MainActivity a, final String tab, final boolean shown) throws Exception {
		waitFor("tab " + tab, new Callable<Boolean>() {
			public Boolean call() {
				return MainActivityTest.tabs(a).contains(tab) == shown;
			}
		});
	}

	@Test
	public void useDownloadsUnzipsInstallsAndCountsThenRemoveDropsTheTab() throws Exception {
		MainActivity a = packageList();
		View r = row(a, 0);
		assertEquals("开心表情包 0.01MB 下载:0次 使用", text(r, R.id.packageTitle) + " " + text(r, R.id.packageSize) + " "
				+ text(r, R.id.packageClicks) + " " + text(r, R.id.btnDownload));
		CircleProgress p = (CircleProgress) r.findViewById(R.id.downloadProgress);
		press(a, "开心表情包", true);
		// By the time the tab appears, the progress ring has reached 100.
		assertEquals(100, p.getProgress());
		assertEquals("常用,发现,开心表情包,+,", MainActivityTest.tabs(a));
		// The package's zip is unpacked into PPEmoji/packages/<id>/ on external storage.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "PPEmoji/packages/1/h3.jpg").exists());
		String list = new Scanner(new URL("http://data.example/emoji/packages").openStream(), "UTF-8").useDelimiter("\\A").next();
		// The server's package list must now hold an object with "i":1 that ends in "c":1, so the
		// download was counted there.
		assertTrue(list, list.matches(".*\\{\"i\":1,[^}]*\"c\":1}.*"));
		// Once installed, the button turns into remove, and pressing it again drops the tab.
		assertEquals("移除", text(row(a, 0), R.id.btnDownload));
		press(a, "开心表情包", false);
	}

	@Test
	public void aFailedDownloadSaysSoAndBringsTheButtonBackForAnotherTry() throws Exception {
		MainActivity a = packageList();
		// The port is kept so the new server listens where the app already points.
		int port = server.getPort();
		server.stop();
		row(a, 0).findViewById(R.id.btnDownload).performClick();
		waitFor("failure", new Callable<Boolean>() {
			public Boolean call() {
				return "下载失败".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		View r = row(a, 0);
		// After the failure the button is shown again and the progress ring is hidden, ready for a
		// retry.
		assertEquals(View.VISIBLE, r.findViewById(R.id.btnDownload).getVisibility());
		assertEquals(View.INVISIBLE, r.findViewById(R.id.downloadProgress).getVisibility());
		server = StandInServer.start(port);
		press(a, "开心表情包", true);
	}

	@Test
	public void aRowRecycledForAnotherPackageGetsNoProgressOfTheDownload() throws Exception {
		MainActivity a = packageList();
		View r = row(a, 0);
		r.findViewById(R.id.btnDownload).performClick();
		ListView list = (ListView) a.findViewById(R.id.packageList);
		// The row view is reused for position 1 while package 0 downloads; after the install
		// finishes, that row's progress must still be 0.
		list.getAdapter().getView(1, r, list);
		waitTab(a, "开心表情包", true);
		assertEquals(0, ((CircleProgress) r.findViewById(R.id.downloadProgress)).getProgress());
	}

	@Test
	public void installingAPackageWhoseFolderIsMissingGivesItAnEmptyTab() throws Exception {
		MainActivity a = packageList();
		// Package 2 was never downloaded, so installing it adds a menu item but no emotions.
		MyEmotion.installPackage(a, 2);
		assertEquals("1 0", MainActivityTest.count("menuitems") + " " + MainActivityTest.count("emotions"));
	}

	@Test
	public void packageTabShowsItsUnzippedEmotionsAndPreviewsThem() throws Exception {
		MainActivity a = packageList();
		press(a, "开心表情包", true);
		MainActivityTest.tab(a, 2);
		String files = "";
		for (int i = 0; i < 3; i++) {
			Emotion e = MainActivityTest.item(a, i);
			String name = e.file.substring(e.file.lastIndexOf('/') + 1);
			assertTrue(e.file.startsWith("file:"));
			// Only h1.gif has a separate .thb thumbnail beside it; the other files serve as their
			// own thumbnail.
			assertEquals(name.equals("h1.gif") ? e.file + ".thb" : e.file, e.thumb);
			// The file name is joined to the type, e.g. "h1.gif" plus "gif" gives "h1.gifgif".
			files += name + e.type + ",";
		}
		assertEquals(3, MainActivityTest.grid(a).getAdapter().getCount());
		for (String f : new String[] { "h1.gifgif,", "h2.gifgif,", "h3.jpgjpg," }) {
			assertTrue(files, files.contains(f));
		}
		MainActivityTest.pick(a, 2);
	}

	@Test
	public void damagedZipReportsAnError() throws Exception {
		File zip = new File(Environment.getExternalStorageDirectory(), "bad.zip");
		FileOutputStream out = new FileOutputStream(zip);
		// The file starts with the "PK" zip signature but holds no valid archive.
		out.write("PK garbage, no zip".getBytes());
		out.close();
		final int[] calls = new int[2];
		ZipTool.unzip(zip.getParent() + "/out", zip.getPath(), new UnzipCallBack() {
			public void run(int max, int prog) {
				calls[0]++;
			}

			public void error() {
				calls[1]++;
			}
		});
		// No progress callbacks and exactly one error call are expected.
		assertEquals("0 1", calls[0] + " " + calls[1]);
	}
}
