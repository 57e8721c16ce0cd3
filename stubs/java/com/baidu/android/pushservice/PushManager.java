// Stand-in for the push SDK, which no registry serves: there is no push service
// here, so startWork only logs the request; messages reach the app as broadcasts.
package com.baidu.android.pushservice;

import android.content.Context;
import android.util.Log;

public class PushManager {
    public static void startWork(Context context, int loginType, String apiKey) {
        Log.i("PushManager", "startWork stand-in,loginType:" + loginType + ",apiKey:" + apiKey);
    }
}
