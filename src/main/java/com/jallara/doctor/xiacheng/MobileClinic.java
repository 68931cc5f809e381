/*
 * Hosts the Cordova web app and finishes the avatar flow that TakeIconPlugin starts. Camera or
 * gallery results come back here by request code and go to a square crop. The cropped bitmap then
 * returns to JavaScript as Base64 JPEG through the callback DataManager holds, so that callback
 * must be stored before these results arrive.
 */
package com.jallara.doctor.xiacheng;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;

import com.jallara.doctor.xiacheng.commom.Const;
import com.jallara.doctor.xiacheng.commom.DataManager;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaActivity;

public class MobileClinic extends CordovaActivity {
	private Activity activity;
	private Context context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		context = this;
		activity = getActivity();
		
		super.onCreate(savedInstanceState);
		super.init();
		super.loadUrl(Config.getStartUrl());
		
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Const.NONE is 0, the cancelled result code, so backing out of the camera, gallery or
		// crop ends the flow without any reply.
		if (resultCode == Const.NONE) {
			return;
		}
		switch (requestCode) {
		case Const.PHOTO_GRAPH:
			startPhotoZoom(Uri.fromFile(new File(Environment
					.getExternalStorageDirectory(), "temp.jpg")));
			break;
		case Const.PHOTO_ZOOM:
			startPhotoZoom(data.getData());
			break;
		case Const.PHOTO_RESOULT:
			// The crop asked for return-data, so the 96x96 bitmap comes in the "data" extra and is
			// sent as one unwrapped Base64 line.
			Bitmap photo = data.getExtras().getParcelable("data");
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			photo.compress(Bitmap.CompressFormat.JPEG, 75, stream);
			DataManager.getCallbackContext().success(
					Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP));
			break;
		default:
			break;
		}
	}

	/**
	 * Asks for a 1:1 crop scaled to 96x96, whose result comes back here as PHOTO_RESOULT.
	 */
	private void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, Const.IMAGE_UNSPECIFIED);
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 96);
		intent.putExtra("outputY", 96);
		intent.putExtra("return-data", true);
		activity.startActivityForResult(intent, Const.PHOTO_RESOULT);
	}
}
