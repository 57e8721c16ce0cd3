/*
 * Holds the server-sync logic behind the service: a lazily created singleton plus static
 * ConfigProvider and TMHttpClient instances that getInstance rebuilds on every call. doModConfTask
 * asks the app_check endpoint whether app config is stale and, only if so, fetches app config and
 * versions. It then always fetches user config. Each fetch method leaves its result in the shared
 * content field, which the caller reads immediately afterwards, so the fetch must come directly
 * before the store. setRemote writes a setting locally and posts it to the user_set endpoint, and
 * getApiResult makes a generic GET or POST call named by an api_list entry.
 */
package com.baidu.vs.temai.service;

import android.content.Context;
import android.os.StrictMode;
import android.util.Log;

import com.baidu.vs.temai.data.ConfigProvider;
import com.baidu.vs.temai.net.TMHttpClient;
import com.baidu.vs.temai.utils.TemaiUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TMAsyncTask {
    public static final String TAG = "TMAsyncTask";
    /**
     * Created once with the first context passed to getInstance; later contexts only reach
     * configProvider and tmClient.
     */
    public static TMAsyncTask instance = null;
    public static TMHttpClient tmClient = null;
    public static ConfigProvider configProvider = null;
    public Context mcontext = null;
    /**
     * Shared result slot: each fetch method overwrites it with the response JSON text, or "" on
     * failure.
     */
    public String content = "";
    public JSONObject jsonObj = null;
    public Map<String, String> params = new HashMap<String, String>();

    private TMAsyncTask(Context context) {
        mcontext = context;
    }

    /**
     * The provider and client are replaced on every call, not only the first, so the host and
     * common params are re-read from stored preferences each time.
     */
    public static TMAsyncTask getInstance(Context context) {
        if (instance == null) {
            instance = new TMAsyncTask(context);
        }

        // initial share setting  
        configProvider = new ConfigProvider(context);
        // initial tmClient  
        tmClient = TMHttpClient.getInstance(context);
        String host = configProvider.getSharedPreferences("app_conf", "host");
        tmClient.setApiBaseUrl(host);
        // Passing null as the sub-key reads the whole "app_info" entry rather than a single field.
        String appInfo = configProvider.getSharedPreferences("app_info", null);
        if (appInfo != null) {
            tmClient.setCommonParams(appInfo);
        }

        return instance;
    }

    public void doModConfTask() {
        // sync app conf
        if (this.checkAppConf()) {
            this.getAppConfig();
            // An empty content marks a failed fetch, so the previously stored app_conf stays in
            // place instead of being overwritten.
            if ((!"".equals(this.content)) && (this.content != null)) {
                configProvider.setSharedPreferences("app_conf", this.content);
            }
            Log.i(TAG, "set app_conf succ:" + this.content);
            // get versions  
            this.getVersion();
            if ((!"".equals(this.content)) && (this.content != null)) {
                configProvider.setSharedPreferences("versions", this.content);
            }
            Log.i(TAG, "set versions succ:" + this.content);
        }

        // sync user conf 
        if (this.checkUserConf()) {
            this.getUserConfig();
            if ((!"".equals(this.content)) && (this.content != null)) {
                configProvider.setSharedPreferences("user_conf", this.content);
            }
            Log.i(TAG, "set use_conf succ:" + this.content);
        }
    }

    /**
     * Returns true only when the server answers without error_code and with need_update equal to
     * 1; a null response, an error, a missing field or a JSON failure leaves checkResult at 0 and
     * yields false.
     */
    public boolean checkAppConf() {
        boolean needUpdate = true;
        String urlReq = configProvider.getSharedPreferences("api_list",
                "app_check");
        if (urlReq == null) {
            Log.e(TAG, "get urlReq error:" + urlReq);
        }
        int checkResult = 0;
        String MD5 = "";
        String appConf = configProvider.getSharedPreferences("app_conf", null);
        if (appConf != null) {
            // The hash of the stored app_conf lets the server compare versions; with nothing
            // stored, an empty MD5 is sent.
            MD5 = TemaiUtils.MD5(appConf);
            Log.i(TAG, "md5 appconf:" + appConf);
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("MD5", MD5);
        this.jsonObj = tmClient.getResult(urlReq, params);
        if (jsonObj != null) {
            if (jsonObj.isNull("error_code")) {
                if (!jsonObj.isNull("need_update")) {
                    try {
                        checkResult = jsonObj.getInt("need_update");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Log.i(TAG, "need_update:" + checkResult);
                } else {
                    Log.e(TAG, "get error info:" + jsonObj.toString());
                }
            } else {
                Log.e(TAG, "get error info:" + jsonObj.toString());
            }
        } else {
            Log.e(TAG, "get null info");
        }
        if (1 == checkResult) {
            return needUpdate;
        } else {
            return false;
        }
    }

    public boolean checkUserConf() {
        return true;

    }

    public void getAppConfig() {
        String urlReq = configProvider.getSharedPreferences("api_list",
                "app_get");
        if (urlReq == null) {
            Log.e(TAG, "get urlReq error:" + urlReq);
        }
        // No query parameters; the client's common params set in getInstance still apply if it
        // adds them.
        this.jsonObj = tmClient.getResult(urlReq, null);
        if (jsonObj != null) {
            if (jsonObj.isNull("error_code")) {
                this.content = jsonObj.toString();
            } else {
                this.content = "";
                Log.e(TAG, "get error info:" + jsonObj.toString());
            }
        } else {
            this.content = "";
            Log.e(TAG, "get jsonObj :null");
        }

    }

    /**
     * Follows the same pattern as getAppConfig, but against the "user_get" endpoint.
     */
    public void getUserConfig() {
        String urlReq = configProvider.getSharedPreferences("api_list",
                "user_get");
        if (urlReq == null) {
            Log.e(TAG, "get urlReq error:" + urlReq);
        }
        this.jsonObj = tmClient.getResult(urlReq, null);
        if (jsonObj != null) {
            if (jsonObj.isNull("error_code")) {
                this.content = jsonObj.toString();
            } else {
                this.content = "";
                Log.e(TAG, "get error info:" + jsonObj.toString());
            }
        } else {
            this.content = "";
            Log.e(TAG, "get empty  info:[]");
        }
    }

    public void getVersion() {
        String urlReq = configProvider.getSharedPreferences("api_list",
                "version_get");
        if (urlReq == null) {
            Log.e(TAG, "get urlReq error:" + urlReq);
        }
        this.jsonObj = tmClient.getResult(urlReq, null);
        if (jsonObj != null) {
            if (jsonObj.isNull("error_code")) {
                this.content = jsonObj.toString();
            } else {
                this.content = "";
                Log.e(TAG, "get error info:" + jsonObj.toString());
            }
        } else {
            this.content = "";
            Log.e(TAG, "get empty  info:[]");
        }
    }

    /**
     * The local write happens before the network call, so the setting is kept locally even if the
     * post fails.
     */
    public void setRemote(String key, String subKey, String value) {
        // set local 
        configProvider.setValue(key, subKey, value);
        Log.i(TAG, "setValue finish. key:" + key + ",subKey:" + subKey
                + ",value:" + value);
        // sync to server
        String urlReq = configProvider.getSharedPreferences("api_list",
                "user_set");
        Map<String, String> params = new HashMap<String, String>();
        // quote key and value so they cannot break the JSON structure
        String config = "{" + JSONObject.quote(String.valueOf(subKey)) + ":"
                + JSONObject.quote(String.valueOf(value)) + "}";
        params.put("config", config);
        // The response only updates content; nothing else is written locally.
        this.jsonObj = tmClient.postResult(urlReq, params);
        if (jsonObj != null) {
            if (jsonObj.isNull("error_code")) {
                this.content = jsonObj.toString();
                Log.i(TAG, "get user info:" + jsonObj.toString());
            } else {
                this.content = "";
                Log.e(TAG, "get error info:" + jsonObj.toString());
            }
        } else {
            this.content = "";
            Log.e(TAG, "get empty  info:[]");
        }

    }

    /**
     * Returns the raw response body, or "" when the api_list entry is missing.
     */
    public String getApiResult(String apiMap, String params, String method) {
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                .detectDiskReads().detectDiskWrites().detectNetwork()
                .penaltyLog().build());
        // penaltyDeath makes a detected leaked SQLite object kill the process, for the whole VM
        // and not just this call.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                .detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath()
                .build());
        String content = "";
        String urlReq = configProvider.getSharedPreferences("api_list", apiMap);
        if (urlReq == null) {
            Log.e(TAG, "get api url null");
        } else {
            Map<String, String> params_map = new HashMap<String, String>();
            // For example params {"a":"1","b":"2"} become the map a=1, b=2. Invalid JSON logs an
            // error and sends an empty map, while null params send a null map.
            if (params != null) {
                try {
                    JSONObject paramsJson = new JSONObject(params);
                    Iterator<String> keys = paramsJson.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        params_map.put(key, paramsJson.getString(key));
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "get params error,params:" + params);
                }
            } else {
                params_map = null;
            }
            // The method comparison is case-sensitive, so anything other than exactly "POST",
            // including null, issues a GET.
            if ("POST".equals(method)) {
                content = tmClient.getContentWithPost(urlReq, null, params_map);
            } else {
                content = tmClient.getContent(urlReq, params_map);
            }
        }

        return content;

    }

}
