/*
 * Shows a dialog where the user takes a photo or picks one from the gallery for an avatar. The
 * callback is stored in DataManager because the reply comes later from MobileClinic, not from this
 * plugin.
 */
package com.jallara.plugins;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.jallara.doctor.xiacheng.commom.Const;
import com.jallara.doctor.xiacheng.commom.DataManager;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class TakeIconPlugin extends CordovaPlugin {
	private Activity activity;
	public CallbackContext callbackContext;

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		boolean status = false;
		this.callbackContext = callbackContext;
		// The callback is stored for every action, including unknown ones.
		DataManager.setCallbackContext(callbackContext);
		if ("takeIconAction".equals(action)) {
			takeIcon();
			// Returns true at once, but the result is sent later from
			// MobileClinic.onActivityResult.
			status = true;
		}
		return status;
	}

	public void takeIcon() {
		activity = this.cordova.getActivity();
		AlertDialog.Builder buider = new AlertDialog.Builder(activity);
		buider.setTitle("上传头像");
		buider.setSingleChoiceItems(new String[] { "拍照上传", "从相册选择" }, 0,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							Intent intent = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							// The camera writes the full image to temp.jpg on external storage,
							// the same file MobileClinic crops for PHOTO_GRAPH.
							intent.putExtra(
									MediaStore.EXTRA_OUTPUT,
									Uri.fromFile(new File(Environment
											.getExternalStorageDirectory(),
											"temp.jpg")));
							// The activity is started from the host activity, so its result goes
							// to MobileClinic.onActivityResult and not to this plugin.
							activity.startActivityForResult(intent,
									Const.PHOTO_GRAPH);
							break;
						case 1:
							// The chosen image's URI comes back in the result data, and
							// MobileClinic crops it for PHOTO_ZOOM.
							Intent intent1 = new Intent(Intent.ACTION_PICK,
									null);
							intent1.setDataAndType(
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
									Const.IMAGE_UNSPECIFIED);
							activity.startActivityForResult(intent1,
									Const.PHOTO_ZOOM);
							break;
						default:
							break;
						}
						dialog.dismiss();
					}
				});
		// Cancel only closes the dialog, and no result reaches the stored callback.
		buider.setNegativeButton("取消", null);
		buider.show();
	}
}
