/*
 * Checks that SettingUtils returns defaults for unset keys and keeps each stored value's type, and
 * that AsyncImageLoader saves downloaded icons to ImageFileCache so they still load once the
 * server is stopped.
 */
package com.alvero.emoji;

import static org.junit.Assert.*;

import android.content.Context;

import com.alvero.emoji.imageloader.AsyncImageLoader;
import com.alvero.emoji.imageloader.ImageFileCache;
import com.alvero.emoji.util.SettingUtils;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest extends AppTestBase {

	@Test
	public void unsetSettingsReadAsDefaultsAndSetOnesKeepTheirType() {
		Context c = app();
		// Unset keys read as 0, 0L or the default that was passed in.
		assertEquals(0, SettingUtils.getSetting(c, "lastselectedtab"));
		assertEquals(0L, SettingUtils.getLongSetting(c, "VIPEXPIRE"));
		assertTrue(SettingUtils.getBooleanSetting(c, "haverun_1.0", true));
		assertEquals("d", SettingUtils.getStringSetting(c, "qqgroup", "d"));
		// A negative int and a long above the int range, 2^40, show that each type survives the
		// round trip.
		SettingUtils.setSetting(c, "CURRENTSCORE", -7);
		SettingUtils.setSetting(c, "VIPEXPIRE", 1L << 40);
		SettingUtils.setSetting(c, "haverun_1.0", true);
		SettingUtils.setSetting(c, "qqgroup", "5");
		assertEquals(-7, SettingUtils.getIntSetting(c, "CURRENTSCORE"));
		assertEquals(1L << 40, SettingUtils.getLongSetting(c, "VIPEXPIRE"));
		assertTrue(SettingUtils.getBooleanSetting(c, "haverun_1.0", false));
		assertEquals("5", SettingUtils.getStringSetting(c, "qqgroup", "d"));
	}

	@Test
	public void packageIconsAreServedFromTheFileCacheOnceLoaded() throws Exception {
		final String icon1 = "http://127.0.0.1:" + server.getPort() + "/pkg/i/1.png";
		final String icon2 = icon1.replace("1.png", "2.png");
		AsyncImageLoader loader = new AsyncImageLoader();
		assertNotNull(loader.loadImageFromUrl(icon1));
		assertNotNull(loader.loadImageFromUrl(icon2));
		// A new ImageFileCache instance, not owned by either loader, must find both icons.
		final ImageFileCache cache = new ImageFileCache();
		waitFor("icons saved", new Callable<Boolean>() {
			public Boolean call() {
				return cache.getImage(icon1) != null && cache.getImage(icon2) != null;
			}
		});
		// The two URLs must map to different cached images.
		assertNotEquals(cache.getImage(icon1), cache.getImage(icon2));
		// With the server stopped, fresh loaders still return both icons, so they must come from
		// the file cache.
		server.stop();
		assertNotNull(new AsyncImageLoader().loadImageFromUrl(icon1));
		assertNotNull(new AsyncImageLoader().loadImageFromUrl(icon2));
	}
}
