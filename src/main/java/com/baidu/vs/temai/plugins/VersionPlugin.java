/*
 * Cordova plugin whose callback action checks the stored version information. When an update is
 * flagged, it starts TMDownloadService with the stored download URL. The web layer always receives
 * "succ" for this action, whether or not a download was started; any other action returns false.
 */
package com.baidu.vs.temai.plugins;

import android.content.Intent;
import android.util.Log;

import com.baidu.vs.temai.data.ConfigProvider;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class VersionPlugin extends CordovaPlugin {
	public static final String TAG = "VersionPlugin"; 
	
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		boolean isReturn = false;
		Log.i(TAG, "VersionPlugin " + action + " start");
		
		if (action.equals("callback")) {
			ConfigProvider configProvider = new ConfigProvider(cordova.getActivity());
			String needNewVersionStr = configProvider.getSharedPreferences("versions", "need_update");
			// Only the exact string "1" under versions/need_update leads to a download. Any other
			// value skips it without logging.
			if ("1".equals(needNewVersionStr)) {
                String downloadUrl = configProvider.getSharedPreferences("versions", "download_url");
                
                // A flagged update with no stored URL is only logged, and no service is started.
                if (downloadUrl == null) {
                	Log.e(TAG, "TMDownloadService error,url is null");
                } else {
                	Log.i(TAG, "TMDownloadService start,download_url" + downloadUrl);
                	
                	Intent intent = new Intent();
                	// The URL travels in the "url" extra, and setPackage keeps the intent within
                	// this app.
                	intent.putExtra("url", downloadUrl);
        			intent.setAction("com.baidu.vs.temai.service.TMDownloadService");
        			intent.setPackage(cordova.getActivity().getPackageName());
        			cordova.getActivity().startService(intent);
        			
        			Log.i(TAG, "TMDownloadService end");
                }

			}
			
        	String msg = "succ"; 
        	this.callBack(msg, callbackContext);
        	isReturn = true;
        } 
        
		return isReturn;
	}

	private void callBack(String message, CallbackContext callbackContext) {
		if (message != null && message.length() > 0) {
			callbackContext.success(message);
		} else {
			callbackContext.error("Expected one non-empty string argument.");
		}
	}
}
