/*
 * Hosts the Cordova web app: onCreate runs app setup, loads the bundled index page and clears
 * reloadFlag, and onResume reloads that page on each resume after the first, but only when the
 * stored "params" value is non-empty.
 */
package com.baidu.vs.temai;

import android.os.Bundle;
import android.util.Log;

import com.baidu.vs.temai.data.ConfigProvider;
import com.baidu.vs.temai.utils.TemaiUtils;

import org.apache.cordova.CordovaActivity;

public class BaiduTemai extends CordovaActivity {
	public static final String TAG = "BaiduTemai";

	private static ConfigProvider configProvider = null;

	private static Boolean reloadFlag = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TemaiUtils.initApp(this);
		super.loadUrl("file:///android_asset/src/index.html");
		reloadFlag = false;
	}
	

	// reload the page when coming back with stored params
	@Override
	public void onResume() {
		super.onResume();

		configProvider = new ConfigProvider(this);
		String params = configProvider.getSharedPreferences("params", null);

		Log.i(TAG, "debugtag onResume start>>>>>>");
		// reloadFlag is still false on the resume that follows onCreate, so that resume only sets
		// the flag and later resumes can reload.
		if (reloadFlag && params != null && !"".equals(params)) {
			Log.i(TAG, "debugtag onResume load url");
			super.loadUrl("file:///android_asset/src/index.html");
		} else {
			Log.i(TAG, "debugtag onResume not load url");
			reloadFlag = true;
		}

		Log.i(TAG, "onResume restart succ");
	}
	
}
