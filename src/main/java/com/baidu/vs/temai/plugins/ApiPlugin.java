/*
 * Cordova plugin exposing two actions to the web layer. "callback" performs an API request through
 * the shared TMAsyncTask and answers with its result. "openbrowser" hands a URL to an ACTION_VIEW
 * intent. Any other action returns false, which Cordova reports to JavaScript as an invalid
 * action.
 */
package com.baidu.vs.temai.plugins;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.baidu.vs.temai.service.TMAsyncTask;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class ApiPlugin extends CordovaPlugin {
	public static final String TAG = "ApiPlugin"; 
	
	@Override
	@SuppressLint("DefaultLocale")
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		boolean isReturn = false;
		Log.i(TAG, "ApiPlugin " + action + " start");
		
        if (action.equals("callback")) {
        	String apiStr = args.getString(0);
        	String params = null;
        	if (!args.isNull(1)) {
        		params = args.getString(1);
        	}
        	
        	String method = "GET";
        	if (!args.isNull(2)) {
        		// The method check ignores case, so "post" or "Post" selects POST. Any other
        		// string, or a missing or JSON-null third argument, stays GET.
        		if ("POST".equals(args.getString(2).toUpperCase())) {
        			method = "POST";
        		} else {
        			method = "GET";
        		}
        	}
        	
        	//这里的API调用是同步的。
        	TMAsyncTask tmTask = TMAsyncTask.getInstance(cordova.getActivity());
            // The result goes straight to callBack, so a null or empty API result reaches
            // JavaScript as an error rather than a success.
            String message = tmTask.getApiResult(apiStr, params, method);
            //由于是同步，所以直接回调
            this.callBack(message, callbackContext);
        	isReturn = true;
        } else if (action.equals("openbrowser")) {
        	String url = "http://temai.baidu.com";
        	// Without a first argument the default site is opened.
        	if (!args.isNull(0)) {
        		url = args.getString(0);
        	}
        	Intent intent = new Intent();
        	intent.setAction(Intent.ACTION_VIEW);
        	Uri content_url = Uri.parse(url);
        	intent.setData(content_url);
        	cordova.getActivity().startActivity(intent);
        	isReturn = true;
        }
        
		return isReturn;
	}
	
	private void callBack(String message, CallbackContext callbackContext) {
		// Null and empty messages both produce the error callback, so a caller never receives an
		// empty success string.
		if (message != null && message.length() > 0) {
			callbackContext.success(message);
		} else {
			callbackContext.error("Expected one non-empty string argument.");
		}
	}
}
