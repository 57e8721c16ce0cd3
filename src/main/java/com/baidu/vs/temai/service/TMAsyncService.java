/*
 * Runs a background configuration sync on the service's worker thread. Each incoming intent may
 * first push one key/subKey/value setting through the shared TMAsyncTask. It then repeatedly runs
 * the server config check, sleeping for the stored "sync_time_interval" seconds between rounds.
 * Repeating stops when the interval is missing, unparseable or not positive, when the sleep is
 * interrupted, or once onDestroy has set the destroyed flag.
 */
package com.baidu.vs.temai.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class TMAsyncService extends IntentService {
    public static final String TAG = "TMAsyncService";
    /**
     * Assigned from TMAsyncTask.getInstance at the start of every onHandleIntent, so setRemote may
     * only run after that assignment.
     */
    public static TMAsyncTask tmTask = null;
    /**
     * Volatile because onDestroy writes it on the main thread while the sync loop reads it on the
     * worker thread.
     */
    private volatile boolean destroyed = false;

    public TMAsyncService() {
        super("TMAsyncService");

    }

    /**
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i(TAG, "do onHandleIntent start");
        // Also rebuilds the task's static config provider and HTTP client, which the calls below
        // depend on.
        tmTask = TMAsyncTask.getInstance(this);
        boolean syncAgain = false;

        Bundle bd = intent.getExtras(); // 获取数据  
        if (bd != null) {
            String key = bd.getString("key");
            String subKey = bd.getString("subKey");
            String value = bd.getString("value");
            // Skipped inside setRemote when "key" is absent, so an intent carrying no key only
            // triggers the sync loop.
            setRemote(key, subKey, value);
            // check and sync settings to server
            Log.i(TAG, "setRemote finish. key:" + key + ",subKey:" + subKey
                    + ",value:" + value);
        }
        // keeps syncing while a positive interval is slept through, until the service is destroyed
        do {
            syncAgain = false;
            // check and sync conf from server            

            tmTask.doModConfTask();
            // Read again on every round, so an interval stored by the sync that just ran takes
            // effect for the next sleep.
            String timeInterval = TMAsyncTask.configProvider
                    .getSharedPreferences("app_conf", "sync_time_interval");
            if (timeInterval != null) {
                // wait time interval
                int time = 0;
                try {
                    // For example "30" gives 30 and a 30000 ms sleep; text that does not parse
                    // leaves time at 0, which ends the loop.
                    time = Integer.parseInt(timeInterval);
                } catch (NumberFormatException e) {
                    Log.e(TAG, "get timeInterval error,value:" + timeInterval);
                }
                if (time > 0) {
                    try {
                        Thread.sleep(time * 1000);
                        syncAgain = true;
                        Log.i(TAG, "start doing doModConfTask,time interval:"
                                + timeInterval + "s");
                    } catch (InterruptedException e) {
                        // syncAgain is still false here, so an interrupt ends the loop after the
                        // current round.
                        e.printStackTrace();
                    }
                }
            }

        } while (syncAgain && !destroyed);
        Log.i(TAG, "do onHandleIntent end");

    }

    @Override
    public void onDestroy() {
        destroyed = true; // ends the sync loop after its current interval
        super.onDestroy();
    }

    /**
     * Uses the static tmTask, so it relies on onHandleIntent having assigned it first.
     */
    public void setRemote(String key, String subKey, String value) {
        if (key != null) {
            tmTask.setRemote(key, subKey, value);
        }

    }

}
