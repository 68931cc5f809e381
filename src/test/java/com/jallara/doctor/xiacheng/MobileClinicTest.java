package com.jallara.doctor.xiacheng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MobileClinicTest {
	private final MobileClinic clinic = Robolectric.buildActivity(MobileClinic.class).setup().get();
	private final Answer answer = new Answer();

	static class Answer extends CallbackContext {
		PluginResult result;

		Answer() {
			super("test", null);
		}

		@Override
		public void sendPluginResult(PluginResult pluginResult) {
			result = pluginResult;
		}
	}

	private CordovaPlugin plugin(String service) {
		return ((CordovaWebView) clinic.findViewById(100)).pluginManager.getPlugin(service);
	}

	private String record() throws Exception {
		plugin("RecordPlugin").execute("startRecord", "[]", answer);
		plugin("RecordPlugin").execute("stopRecord", "[]", answer);
		return answer.result.getStrMessage();
	}

	@Test
	public void startsOnTheStartPageWithBothPlugins() throws Exception {
		assertEquals("file:///android_asset/www/index.html",
				shadowOf((CordovaWebView) clinic.findViewById(100)).getLastLoadedUrl());
		assertFalse(plugin("RecordPlugin").execute("record", "[]", answer));
		assertFalse(plugin("TakeIconPlugin").execute("takeIcon", "[]", answer));
	}

	@Test
	public void recordsEachNoteToANewFile() throws Exception {
		String first = record();
		assertTrue(first.endsWith(".amr"));
		assertEquals(clinic.getFilesDir(), new File(first).getParentFile());
		assertTrue(new File(first).isFile());
		assertNotEquals(first, record());
	}

	@Test
	public void playsTheRecordedPathAndStops() throws Exception {
		String path = record();
		DataSource.setFileDescriptorTransform((fd, offset) -> "note");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("note"), new ShadowMediaPlayer.MediaInfo(1000, 0));
		for (String url : new String[] { "file://" + path, path }) {
			plugin("RecordPlugin").execute("mediaPlay", "[\"" + url + "\"]", answer);
			assertTrue(((MediaPlayer) ReflectionHelpers.getField(plugin("RecordPlugin"), "mPlayer")).isPlaying());
		}
		MediaPlayer player = ReflectionHelpers.getField(plugin("RecordPlugin"), "mPlayer");
		plugin("RecordPlugin").execute("mediaStop", "[]", answer);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}
}
