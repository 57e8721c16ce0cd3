/*
 * Records connectivity on every network-change broadcast. net_connect is set to "1" together with
 * the current net_name when internet is available, and to "0" otherwise, so other code can read
 * the state through ConfigProvider.
 */
package com.baidu.vs.temai.notify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.baidu.vs.temai.data.ConfigProvider;
import com.baidu.vs.temai.utils.TemaiUtils;

//实现网络变化监听类
public class NetworkStatusReceiver extends BroadcastReceiver {
    private static final String TAG = "NetworkStatusReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
    	Log.i(TAG, "net work changed!");
    	ConfigProvider config = new ConfigProvider(context);
    	if (TemaiUtils.haveInternet(context)) {
    		config.setSharedPreferences("net_connect", "1");
    		config.setSharedPreferences("net_name", TemaiUtils.getNetTypeName(context));
    		Log.i(TAG, "get net type name:" + TemaiUtils.getNetTypeName(context));
    	} else {
    		// net_name is not cleared when offline, so it keeps the last connected type.
    		config.setSharedPreferences("net_connect", "0");
    		Log.e(TAG, "could not connect internet . net type:" + TemaiUtils.getNetTypeName(context));
    	}
    }
    
}
