/*
 * Android helpers for the app: initApp runs the startup sequence, MD5 hashes strings, sendNotify
 * and cancelNotify post and remove status-bar notifications keyed by an int id, and haveInternet
 * and getNetTypeName read the active network. initApp must record the network state first, by
 * calling NetworkStatusReceiver directly. Only then does it ask Android for TMAsyncService and
 * start push work with the api_key meta-data. Nothing is cached: notification and network calls
 * look up their system service on every call.
 */
package com.baidu.vs.temai.utils;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.View;

import com.baidu.android.pushservice.PushConstants;
import com.baidu.android.pushservice.PushManager;
import com.baidu.vs.temai.BaiduTemai;
import com.baidu.vs.temai.R;
import com.baidu.vs.temai.notify.NetworkStatusReceiver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class TemaiUtils {
    public static final String TAG = "TemaiUtils";

    /**
     * record the network state, sync the config and start the push work
     */
    public static void initApp(Activity activity) {
        // Calling onReceive directly runs the receiver's handler synchronously, with no broadcast
        // and a null intent, so net_connect is already stored when setup returns, as StartTest
        // expects.
        new NetworkStatusReceiver().onReceive(activity, null);

        Intent intent = new Intent("com.baidu.vs.temai.service.TMAsyncService");
        // An implicit service intent is refused by startService on Android 5 and later; naming the
        // package limits it to this app's own service.
        intent.setPackage(activity.getPackageName());
        activity.startService(intent);

        // When the manifest has no api_key meta-data, getMetaValue returns null and that null is
        // passed on as the key.
        PushManager.startWork(activity.getApplicationContext(), PushConstants.LOGIN_TYPE_API_KEY,
                Utils.getMetaValue(activity, "api_key"));
        Log.i(TAG, "initApp finish");
    }

    /**
     * lowercase hex md5 of the utf-8 bytes
     */
    public static String MD5(String str) {
        try {
            // The input is encoded as UTF-8, so the hash doesn't depend on the platform charset; a
            // null str throws NullPointerException.
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // %02x zero-pads each byte to two hex digits and prints a negative byte as its
                // unsigned value, so -1 becomes ff and 10 becomes 0a; the result always has 32
                // characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    /**
     * post notification id, opening BaiduTemai when tapped; flag is a View
     * visibility (VISIBLE posts it), percent above 0 shows a progress bar
     */
    @SuppressWarnings("deprecation")
    public static void sendNotify(Context context, String title, String content, int id, int flag, int percent) {
        // Any other visibility, such as GONE or INVISIBLE, posts nothing and leaves an existing
        // notification with this id as it is.
        if (flag != View.VISIBLE) {
            Log.i(TAG, "notify not visible,id:" + id);
            return;
        }
        Intent intent = new Intent(context, BaiduTemai.class);
        // The id is also the request code, so notifications with different ids get separate
        // PendingIntents.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        // percent 0 or below shows no bar; the maximum is fixed at 100, so 45 draws a bar 45
        // percent full.
        if (percent > 0) {
            builder.setProgress(100, percent, false);
        }
        // Posting again with the same id replaces the earlier notification, so repeated calls with
        // a rising percent update a single bar.
        getNotificationManager(context).notify(id, builder.build());
    }

    public static void cancelNotify(Context context, int id) {
        getNotificationManager(context).cancel(id);
    }

    public static boolean haveInternet(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // false both when no network is active and when the active one isn't connected.
        return info != null && info.isConnected();
    }

    public static String getNetTypeName(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // An empty string rather than null when no network is active; otherwise a type name such
        // as WIFI.
        return info == null ? "" : info.getTypeName();
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    private static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
