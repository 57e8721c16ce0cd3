/*
 * Downloads an APK and hands it to the package installer. onHandleIntent takes the URL from the
 * "url" extra or falls back to a built-in default, then writes the file into the external storage
 * Download folder. During the download, a Runnable posted to a Handler refreshes the progress
 * notification every second from the two shared length fields. After the download the notification
 * is cancelled and, only on success, an ACTION_VIEW intent opens the installer. onDestroy removes
 * the Runnable to stop its self-rescheduling.
 */
package com.baidu.vs.temai.service;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.baidu.vs.temai.utils.TemaiUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class TMDownloadService extends IntentService {
    public static final String TAG = "TMDownloadService";
    /**
     * Bytes written so far, incremented by the worker thread and read by the Runnable for the
     * percentage.
     */
    private int downloadLength;
    private int fileLength; // file size
    /**
     * Built when the service object is constructed, so the Runnable runs on that thread's looper
     * rather than on the download thread.
     */
    private Handler handler = new Handler();
    private Runnable run = new Runnable() {
        @Override
        public void run() {
            // Multiplying by 100L in long avoids int overflow for large files: 500000 of 2000000
            // bytes gives 25. An unknown length of -1 shows 0.
            int percent = fileLength > 0 ? (int) (downloadLength * 100L / fileLength) : 0;
            String content = "已经下载" + percent + "%";
            TemaiUtils.sendNotify(TMDownloadService.this, "版本更新", content, 1, View.VISIBLE,
                    percent);
            // Reschedules itself every second until onDestroy removes it.
            handler.postDelayed(run, 1000);
        }
    };

    public TMDownloadService() {
        super("TMDownloadService");
    }

    @Override
    @SuppressLint("NewApi")
    protected void onHandleIntent(Intent intent) {
        Log.i(TAG, "start do TMDownloadService");
        // build download url  
        Bundle bd = intent.getExtras();
        String urlString = null;
        if (bd == null) {
            urlString = "http://dl.example:8702/app/BaiduTemai.apk";
        } else {
            String url = bd.getString("url");
            if (url != null) {
                urlString = url;
            } else {
                urlString = "http://dl.example:8702/app/BaiduTemai.apk";
            }
        }
        // get download path
        String dlPath = Environment.getExternalStorageDirectory()
                .getAbsolutePath()
                + "/Download/";
        // get download file name  
        String dlName = "BaiduTemai.apk";
        // make download dir  
        File folder = new File(dlPath);
        Log.i(TAG, "make dir start,dir" + dlPath);
        if (!folder.exists()) {
            // mkdir creates only the final directory level, so the external storage root must
            // already exist.
            folder.mkdir();
        }
        // make file  
        File file = new File(folder, dlName);
        Log.i(TAG, "send notify");
        // show notify start loading
        TemaiUtils
                .sendNotify(this, "版本更新", "开始下载", 1, View.VISIBLE, 0);
        // downloadfile  
        Log.i(TAG, "downloadFile start,url:" + urlString);
        // Blocks the worker thread until the whole body has been written or a failure occurs.
        boolean downloaded = this.downloadFile(urlString, file);
        // cancel notify  
        Log.i(TAG, "cancle notify");
        // Cancelled on both success and failure, before deciding whether to launch the installer.
        TemaiUtils.cancelNotify(this, 1);
        if (!downloaded) {
            return;
        }
        // open installer for the downloaded apk
        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        installIntent.setDataAndType(
                Uri.fromFile(new File(dlPath + dlName)),
                "application/vnd.android.package-archive");
        // Required because the activity is started from a service context, which has no task of
        // its own.
        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(installIntent);
        Log.i(TAG, "end do TMDownloadService");
    }

    /**
     * Returns true only when the status is 200 and the body was read to end of stream; any other
     * status or an IOException returns false.
     */
    private boolean downloadFile(String apkUrl, File file) {
        FileOutputStream fos = null;
        try {
            // Opening the stream creates or truncates the target file before any network access.
            fos = new FileOutputStream(file);
        } catch (FileNotFoundException e1) {
            Log.e(TAG, "download dir not exist!");
            e1.printStackTrace();
            return false;
        }
        InputStream ips = null;
        try {
            URL url = new URL(apkUrl);
            HttpURLConnection huc = (HttpURLConnection) url.openConnection();
            huc.setRequestMethod("GET");
            // Allows up to ten minutes between reads, while connecting must succeed within ten
            // seconds.
            huc.setReadTimeout(1000 * 60 * 10);
            huc.setConnectTimeout(10000);
            // A length of -1 makes the progress Runnable report 0%.
            this.fileLength = huc.getContentLength(); // -1 without a length header
            Log.i(TAG, "fileLength: " + this.fileLength);
            ips = huc.getInputStream();
            int responseCode = huc.getResponseCode();
            Log.i(TAG, "httpstatus: " + responseCode);
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // Http success  
                // start notify  
                handler.post(run);
                byte[] buffer = new byte[64];
                int len = 0;
                while ((len = ips.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                    this.downloadLength += len;
                    Log.i(TAG, "downloadLength: " + this.downloadLength);
                }
                return true;
            } else {
                // Http error  
                Log.e(TAG, "http status:" + responseCode);
            }
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closes both streams on every exit path, including the early return on success.
            try {
                if (fos != null) {
                    fos.close();
                }
                if (ips != null) {
                    ips.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(run); // stop progress notification updates    
        super.onDestroy();
    }

}
