/*
 * Cordova plugin that lets the web layer read and write app preferences through ConfigProvider,
 * post or cancel a test notification, and pass a key/value update to TMAsyncService. Each
 * recognised action answers through callBack and returns true; any other action returns false. A
 * fresh ConfigProvider is built against the activity on every call, so the plugin holds no state
 * between calls.
 */
package com.baidu.vs.temai.plugins;

import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.baidu.vs.temai.data.ConfigProvider;
import com.baidu.vs.temai.utils.TemaiUtils;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class ConfigPlugin extends CordovaPlugin {
	public static final String TAG = "ConfigPulgin"; 
	
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		boolean isReturn = false;
		Log.i(TAG, "ConfigPulgin " + action + " start");
		
        ConfigProvider configProvider = new ConfigProvider(cordova.getActivity());
        // Demo action that always answers the fixed greeting, whatever the arguments.
        if (action.equals("hello")) {
            String msg = "Hello PhoneGap"; 
            
            Log.i(TAG, "ConfigPulgin demo ,args isnull:" + args.isNull(1));
            
            this.callBack(msg, callbackContext);
            isReturn = true;
        }else if (action.equals("sendmsg")) {
        	String msg = args.getString(0);
        	String msgStr = "do nothing";
        	// send and cancel use the same id, 123, so cancel targets the notification that send
        	// posted. Any other first argument only answers "do nothing".
        	if ("send".equals(msg)) {
        		TemaiUtils.sendNotify(cordova.getActivity(), "phonegap message", "hello phonegap", 123, View.VISIBLE, 0);
        		msgStr = "send notify success";
        	} else if ("cancel".equals(msg)){
        		TemaiUtils.cancelNotify(cordova.getActivity(), 123);
        		msgStr = "cancel notify success";
        	}
        	
        	this.callBack(msgStr, callbackContext);
        	isReturn = true;
        } else if (action.equals("callback")) {
        	String key = args.getString(0);
        	// subKey stays null when the second argument is missing or JSON null, and is passed to
        	// getSharedPreferences unchanged.
        	String subKey = null;
        	if (!args.isNull(1)) {
        		subKey = args.getString(1);
        	}
        	String msg = configProvider.getSharedPreferences(key, subKey); 
        	
        	Log.i(TAG, "ConfigPulgin callback key:" + key + ",subKey:" + subKey + ";callback message:" + msg 
        			+ ",args isnull:" + args.isNull(1));
        	// A null or empty stored value reaches JavaScript as an error callback, not as an
        	// empty success.
        	this.callBack(msg, callbackContext);
        	isReturn = true;
        } else if (action.equals("async")) {
        	// The preference group defaults to user_conf unless a third argument names another
        	// one.
        	String key = "user_conf";
        	String subKey = args.getString(0);
        	String value = args.getString(1);
        	if (!args.isNull(2)) {
        		key = args.getString(2);
        	}
        	
        	Log.i(TAG, "ConfigPulgin stop service...");
        	// Stopping first means a running instance is torn down, and the start below creates it
        	// anew with these extras instead of handing them to the existing one.
        	Intent stopIntent = new Intent();
        	stopIntent.setAction("com.baidu.vs.temai.service.TMAsyncService");
        	// setPackage makes the action-based intent explicit to this app, which Android
        	// requires for service intents on newer versions.
        	stopIntent.setPackage(cordova.getActivity().getPackageName());
			cordova.getActivity().stopService(stopIntent);
			
			Log.i(TAG, "ConfigPulgin start service...");
			Intent intent = new Intent();
			intent.setAction("com.baidu.vs.temai.service.TMAsyncService");
			intent.setPackage(cordova.getActivity().getPackageName());
			intent.putExtra("key", key);
			intent.putExtra("subKey", subKey);
			intent.putExtra("value", value);
			cordova.getActivity().startService(intent);
			
        	// "true" is answered as soon as the start request is issued. It does not report
        	// whether the service stored the value.
        	String msg = "true"; 
        	
        	Log.i(TAG, "ConfigPulgin async key:" + key + ",subKey:" + subKey 
        			+ ", value:" + value + ";callback message:" + msg 
        			+ ",args isnull:" + args.isNull(1));
        	this.callBack(msg, callbackContext);
        	isReturn = true;
        } else if (action.equals("setvalue")) {
        	String key = args.getString(0);
        	String subKey = null;
        	if (!args.isNull(1)) {
        		subKey = args.getString(1);
        	}
        	// The second argument is stored as the value under key. With only one argument, the
        	// value passed is null.
        	configProvider.setSharedPreferences(key, subKey);
        	String msg = "true"; 
        	
        	Log.i(TAG, "CordovaPlugin setvalue key:" + key + ",subKey:" + subKey + ";callback message:" + msg 
        			+ ",args isnull:" + args.isNull(1));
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
