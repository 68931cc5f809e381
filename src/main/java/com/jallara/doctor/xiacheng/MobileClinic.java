package com.jallara.doctor.xiacheng;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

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
}
