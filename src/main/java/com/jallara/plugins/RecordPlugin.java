/*
 * Records microphone audio into the app's private files directory and plays audio files back,
 * driven by action names from JavaScript. mr is non-null only while a recording runs, mPlayer
 * holds the current player, and lastFilePath is the newest recording's path, which stopRecord
 * returns. Recording and playback never overlap: starting either one first stops playback.
 */
package com.jallara.plugins;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.UUID;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;

public class RecordPlugin extends CordovaPlugin {

	private MediaRecorder mr;
	private MediaPlayer mPlayer;
	private String lastFilePath;
	private CallbackContext callbackCtx;

	@Override
	public boolean execute(String action, String rawArgs,
			CallbackContext callbackContext) throws JSONException {
		// An unknown action returns false. The recognised actions return true, but only stopRecord
		// sends a result.
		boolean status = true;
		if ("startRecord".equals(action)) {
			// A second startRecord during a recording is ignored, so the first file keeps
			// recording.
			if (mr == null) {
				startRecord();
			}
		} else if ("stopRecord".equals(action)) {
			stopRecord();
			// Replies with the newest recording's path, or null if no recording has started yet.
			callbackContext.success(lastFilePath);

		} else if ("mediaPlay".equals(action)) {
			// strip the surrounding brackets/quotes of the raw argument
			mediaPlay(rawArgs.substring(2, rawArgs.length() - 2));
		} else if ("mediaStop".equals(action)) {
			mediaStop();
		} else {
			status = false;
		}

		return status;
	}

	private void startRecord() {
		mediaStop();

		// A random UUID name gives every recording a new file, so none is overwritten.
		String filename = UUID.randomUUID() + ".amr";

		File f = cordova.getActivity().getFilesDir();
		String path = f.getAbsolutePath();
		lastFilePath = path + "/" + filename;

		File file = new File(lastFilePath);

		mr = new MediaRecorder();
		mr.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
		mr.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
		mr.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
		mr.setOutputFile(file.getAbsolutePath());
		try {
			file.createNewFile();
			mr.prepare();
			mr.start();
		} catch (IllegalStateException | IOException e) {
			e.printStackTrace();
			// On failure the recorder is released and cleared, so mr is null and the next
			// startRecord can try again.
			mr.release();
			mr = null;
		}

	}

	private void stopRecord() {
		// The null guard makes stopRecord without a running recording a no-op.
		if (mr != null) {
			mr.stop();
			mr.release();
			mr = null;
		}
	}

	private int getDuration() {
		int duration = 0;
		MediaPlayer mediaPlayer = new MediaPlayer();
		try {
			File file = new File(lastFilePath);
			FileInputStream fis = new FileInputStream(file);
			try {
				mediaPlayer.setDataSource(fis.getFD());
				mediaPlayer.prepare();
				duration = mediaPlayer.getDuration();
			} finally {
				fis.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return duration;
	}

	private int getVolume() {
		int vuSize = 0;
		if (mr != null) {
			int ratio = mr.getMaxAmplitude();
			Log.e("maxAmplitude", "maxAmplitude=" + ratio);
			// scale the amplitude (0..32767) to 0..9
			vuSize = 10 * ratio / 32768;
		}
		return vuSize;
	}

	private void mediaPlay(final String url) {
		mediaStop();
		mPlayer = new MediaPlayer();
		try {
			String newUrl = url;
			if(url.startsWith("file:///")){
				newUrl = url.substring(7);
			}
			
			File file = new File(newUrl);
			FileInputStream fis = new FileInputStream(file);
			try {
				mPlayer.setDataSource(fis.getFD());
				mPlayer.prepare();
				mPlayer.start();
			} finally {
				// The stream is closed whether prepare and start succeed or throw; after an
				// IOException nothing plays, and mPlayer stays set until the next mediaStop.
				fis.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void mediaStop() {
		if (mPlayer != null) {
			if (mPlayer.isPlaying()) {
				mPlayer.stop();
			}
			mPlayer.release();
		}
		// Clearing the field after release means later calls never reuse a released player.
		mPlayer = null;
	}

	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			callbackCtx.success(msg.obj.toString());
			super.handleMessage(msg);
		}
	};

	private void updateMicUI(int ratio) {
		int BASE = 10;
		final double volume = Double.valueOf(ratio) / BASE;
		callbackCtx.success(String.valueOf(volume));
		mHandler.postDelayed(r, 100);
	}

	Runnable r = new Runnable() {
		public void run() {
			if (mr != null) {
				int ratio = mr.getMaxAmplitude();
				int BASE = 10;
				int volume = BASE * ratio / 32768;
				updateMicUI(volume);
			}
		}
	};
}
