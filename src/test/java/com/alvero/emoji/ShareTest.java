/*
 * Sends emotions from the main screen's discovery tab and from the float window, checking which
 * app receives them and that they end up in favourites.
 */
package com.alvero.emoji;

import static org.junit.Assert.*;

import android.widget.GridView;

import com.alvero.emoji.model.Emotion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareTest extends ScreensBase {

	@Test
	public void mainScreenSendsDiscoveryEmotionToQQAndWeChatAndKeepsItInFavourites() throws Exception {
		pullData();
		installQQAndWeChat();
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		tab(a, 1);
		Emotion e = pick(a, 6, 0);
		waitPreview(a, e);
		a.findViewById(R.id.btnSendQQ).performClick();
		assertSent(started(a), QQ, e);
		a.findViewById(R.id.btnSendWeixin).performClick();
		assertSent(started(a), WX, e);
		tab(a, 0);
		// Sending one emotion to two apps leaves a single favourite, the sent one.
		GridView favourites = waitCells(a, 1);
		assertEquals(e.file, ((Emotion) favourites.getAdapter().getItem(0)).file);
	}

	@Test
	public void floatWindowSendsToTheAppItWasOpenedForAndCloses() throws Exception {
		pullData();
		installQQAndWeChat();
		// Each float window sends only to the package it was started with.
		for (String app : new String[] { WX, QQ }) {
			FloatWindow w = start(FloatWindow.class, app);
			tab(w, 1);
			Emotion e = pick(w, 6, 0);
			assertTrue(w.findViewById(R.id.btnSend).isEnabled());
			sendAndClose(w, app, e);
		}
	}

	@Test
	public void failedWeChatSendShowsToastAndTheWindowStaysOpen() throws Exception {
		// Without installQQAndWeChat nothing takes the WeChat request; the last assert shows the
		// favourite row is written anyway.
		pullData();
		FloatWindow w = start(FloatWindow.class, WX);
		tab(w, 1);
		Emotion e = pick(w, 6, 0);
		waitPreview(w, e);
		w.findViewById(R.id.btnSend).performClick();
		assertEquals("发送表情到微信失败", ShadowToast.getTextOfLatestToast());
		assertFalse(w.isFinishing());
		assertEquals(1, rows("select count(*) from myemotions where fileurl=?", e.file));
	}
}
