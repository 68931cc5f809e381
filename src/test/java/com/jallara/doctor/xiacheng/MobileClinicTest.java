/*
 * Drives the MobileClinic activity under Robolectric and calls its two Cordova plugins through the
 * web view's plugin manager. Every reply goes to one shared Answer that keeps only the latest
 * result, so each test reads the result right after the call it checks. Recording tests pair
 * startRecord with stopRecord and then play the returned path. Icon tests pick a dialog item, then
 * feed results to the activity in order (camera or gallery, then crop) to follow the chain of
 * started activities.
 */
package com.jallara.doctor.xiacheng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;

import com.jallara.doctor.xiacheng.commom.Const;

import java.io.File;
import java.time.Duration;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MobileClinicTest {
	/**
	 * JUnit builds a new test instance for each test method, so each test gets a freshly set-up
	 * activity and an Answer whose result is null.
	 */
	private final MobileClinic clinic = Robolectric.buildActivity(MobileClinic.class).setup().get();
	private final Answer answer = new Answer();

	/**
	 * Keeps whatever a plugin sends instead of forwarding it to a web view, which is why the web
	 * view argument can be null.
	 */
	static class Answer extends CallbackContext {
		PluginResult result;

		Answer() {
			super("test", null);
		}

		@Override
		public void sendPluginResult(PluginResult pluginResult) {
			// Overwrites any earlier result, so only the most recent reply can be asserted.
			result = pluginResult;
		}
	}

	// the device's media provider, which turns the camera's file:// output into a content:// Uri
	public static class MediaProvider extends ContentProvider {
		@Override
		public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			// The id appended to the external images Uri comes from the path's hash code, so
			// different paths usually get different content Uris.
			out.putParcelable(Intent.EXTRA_STREAM, Uri.withAppendedPath(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + path.hashCode()));
			return out;
		}

		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	private CordovaPlugin plugin(String service) {
		// The activity's web view is found by view id 100.
		return ((CordovaWebView) clinic.findViewById(100)).pluginManager.getPlugin(service);
	}

	private String record() throws Exception {
		plugin("RecordPlugin").execute("startRecord", "[]", answer);
		plugin("RecordPlugin").execute("stopRecord", "[]", answer);
		// The message read here is the stopRecord reply, which carries the path of the finished
		// recording.
		return answer.result.getStrMessage();
	}

	private IntentForResult chooseIcon(int item) throws Exception {
		// Registers the provider under the "media" authority before the plugin runs, so any call
		// the plugin makes to that authority reaches MediaProvider.
		Robolectric.buildContentProvider(MediaProvider.class).create("media");
		assertTrue(plugin("TakeIconPlugin").execute("takeIconAction", new JSONArray(), answer));
		// Item 0 of the choice dialog starts the camera and item 1 the gallery, as the tests below
		// assert.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		return shadowOf(clinic).getNextStartedActivityForResult();
	}

	@Test
	public void startsOnTheStartPageWithBothPlugins() throws Exception {
		assertEquals("file:///android_asset/www/index.html",
				shadowOf((CordovaWebView) clinic.findViewById(100)).getLastLoadedUrl());
		// Action names a plugin does not know make execute return false.
		assertFalse(plugin("RecordPlugin").execute("record", "[]", answer));
		assertFalse(plugin("TakeIconPlugin").execute("takeIcon", "[]", answer));
	}

	@Test
	public void recordsEachNoteToANewFile() throws Exception {
		File files = clinic.getFilesDir();
		// With a plain file in place of the files directory, the next startRecord cannot write
		// there; deleting that file before record() makes the later assertions also check that the
		// failed start does not stop the next recording from working.
		files.delete();
		files.createNewFile();
		plugin("RecordPlugin").execute("startRecord", "[]", answer);
		files.delete();
		String first = record();
		assertTrue(first.endsWith(".amr"));
		assertEquals(clinic.getFilesDir(), new File(first).getParentFile());
		assertTrue(new File(first).isFile());
		// A second recording gets a new path instead of overwriting the first.
		assertNotEquals(first, record());
	}

	@Test
	public void playsTheRecordedPathAndStops() throws Exception {
		String path = record();
		// Every file descriptor a player is given resolves to the key "note", registered as a 1000
		// ms clip with no preparation delay.
		DataSource.setFileDescriptorTransform((fd, offset) -> "note");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("note"), new ShadowMediaPlayer.MediaInfo(1000, 0));
		plugin("RecordPlugin").execute("mediaPlay", "[\"file://" + path + "\"]", answer);
		MediaPlayer finished = ReflectionHelpers.getField(plugin("RecordPlugin"), "mPlayer");
		assertTrue(finished.isPlaying());
		// Two seconds is longer than the 1000 ms clip, so the first playback has completed before
		// the next play request.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		plugin("RecordPlugin").execute("mediaPlay", "[\"" + path + "\"]", answer);
		// Starting a new playback leaves the earlier player in END, its released state.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(finished).getState());
		MediaPlayer player = ReflectionHelpers.getField(plugin("RecordPlugin"), "mPlayer");
		assertTrue(player.isPlaying());
		plugin("RecordPlugin").execute("mediaStop", "[]", answer);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	/**
	 * Native graphics mode makes Bitmap encode and decode real image data, which the size check at
	 * the end needs.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void photoIsCroppedAndSentToThePage() throws Exception {
		IntentForResult camera = chooseIcon(0);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		assertEquals(Const.PHOTO_GRAPH, camera.requestCode);
		// The camera result has no data intent, so the crop request must take its input from the
		// fixed temp.jpg file.
		shadowOf(clinic).receiveResult(camera.intent, Activity.RESULT_OK, null);
		IntentForResult crop = shadowOf(clinic).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		assertEquals(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp.jpg")),
				crop.intent.getData());
		assertEquals(Const.PHOTO_RESOULT, crop.requestCode);

		Bitmap cropped = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		shadowOf(clinic).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		// The page gets the cropped bitmap as Base64 text of a JPEG; decoding only the bounds
		// reads its type and 40x30 size without building a bitmap.
		byte[] jpeg = Base64.decode(answer.result.getStrMessage(), Base64.DEFAULT);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
		assertEquals("image/jpeg 40x30", options.outMimeType + " " + options.outWidth + "x" + options.outHeight);
	}

	@Test
	public void pickedPictureIsCroppedAndCancelSendsNothing() throws Exception {
		IntentForResult gallery = chooseIcon(1);
		assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
		assertEquals(Const.PHOTO_ZOOM, gallery.requestCode);
		Uri picked = Uri.parse("content://media/external/images/media/7");
		shadowOf(clinic).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
		IntentForResult crop = shadowOf(clinic).getNextStartedActivityForResult();
		// After a gallery pick, the crop works on the Uri the gallery returned, not on temp.jpg.
		assertEquals(picked, crop.intent.getData());
		assertEquals(Const.PHOTO_RESOULT, crop.requestCode);

		// A cancelled crop starts no further activity and sends nothing, so the shared result
		// stays null.
		shadowOf(clinic).receiveResult(crop.intent, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(clinic).getNextStartedActivityForResult());
		assertNull(answer.result);
	}
}
