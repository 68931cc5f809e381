/*
 * Holds one process-wide callback so MobileClinic can answer the JavaScript call that
 * TakeIconPlugin received; each new call overwrites it.
 */
package com.jallara.doctor.xiacheng.commom;

import org.apache.cordova.CallbackContext;

public class DataManager {

	public static CallbackContext callbackContext;
	
	public static CallbackContext getCallbackContext() {
		return callbackContext;
	}

	public static void setCallbackContext(CallbackContext callbackContext) {
		DataManager.callbackContext = callbackContext;
	}
	
	
}
