/*
 * Handles push-service broadcasts by action. A MESSAGE broadcast with a short JSON extra
 * containing brand_name has that name sanitized, is saved back as the "params" preference, and is
 * shown as a notification whose visibility follows the stored user push switch. RECEIVE and
 * notification CLICK broadcasts are only logged. All state goes through ConfigProvider
 * preferences, so code reading "params" and "is_msg" sees what this receiver stored.
 */
package com.baidu.vs.temai.notify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.baidu.vs.temai.data.ConfigProvider;
import com.baidu.vs.temai.utils.TemaiUtils;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class MyPushMessageReceiverForMsg extends BroadcastReceiver {
	private static final String TAG = "MyPushMessageReceiverForMsg";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		Log.i(TAG,"start");
        
		if (intent.getAction().equals("com.baidu.android.pushservice.action.MESSAGE")) {
			String message = intent.getExtras().getString("message_string");
			
			String extra_content = intent.getExtras().getString("extra_extra_custom_content");

			Log.i(TAG, "mymessage" + message);
			Log.i(TAG, "mymessage extra" + extra_content);
			
			//客户端长度检查
			if (!TextUtils.isEmpty(extra_content) && extra_content.length() < 100 && message.length() < 500) {
				try {
					JSONObject customJson = new JSONObject(extra_content);
					
					// A payload with no brand_name key, or with it set to JSON null, is ignored
					// entirely, so no params are saved.
					if (!customJson.isNull("brand_name")) {
						
						ConfigProvider userSettings = new ConfigProvider(context);
						
						String sw=userSettings.getSharedPreferences("user_conf", "user_push_switch");
						//过滤品牌名称
				        String brandName = customJson.getString("brand_name").replaceAll("[^&,0-9a-zA-Z\\u4e00-\\u9fa5]", "");
                        customJson.put("brand_name", brandName);

                        //调度过程，在通知栏显示消息内容
                        String notify_title = "品牌特买开售提醒";
       
						Random rand = new Random();       	
		    			int msgid = rand.nextInt() + 2;
		    			Log.d(TAG, "debugtag recieve msg:"+sw+",msgid"+msgid);
		    			Log.d(TAG, "debugtag recieve context:"+context.toString());
		    			//重新打包params并保存
		    												   		
		    			userSettings.setSharedPreferences("params", customJson.toString());
		    			// Only a switch value of exactly "1" passes VISIBLE and sets is_msg. Any
		    			// other value passes INVISIBLE and leaves is_msg as it was.
		    			if("1".equals(sw)){
    		    			userSettings.setSharedPreferences("is_msg", "1");
    		    			TemaiUtils.sendNotify(context, notify_title, message, msgid,View.VISIBLE,0);
		    			}else{		    				
    		    			TemaiUtils.sendNotify(context, notify_title, message, msgid,View.INVISIBLE,0);
    		    			Log.d(TAG, "msg not send,because user push switch off,sw:"+sw);
		    			}
		    			
		    			Log.d(TAG, "set params success for login,params:" + extra_content);
					}
				} catch (JSONException e) {
					Log.e(TAG, "customJson error");
				}
			}
		} else if (intent.getAction().equals("com.baidu.android.pushservice.action.RECEIVE")) {
			// 获取消息内容
			String method = intent.getExtras().getString("method");
			String content = null;
			// The byte payload is decoded with the platform default charset and is used only for
			// logging; content stays null when it is absent.
			if (intent.getByteArrayExtra("content") != null) {
				content = new String(intent.getByteArrayExtra("content"));
			}
			Log.i(TAG, "method:" + method +",content:"+  content);
		} else if (intent.getAction().equals("com.baidu.android.pushservice.action.notification.CLICK")) {
			String extra = intent.getExtras().getString("extra_extra_custom_content");
			
			Log.i(TAG, "extra:" + extra);
		}
		
	}
}
