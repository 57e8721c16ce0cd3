/*
 * Reads and writes string settings in the app's default SharedPreferences, where some values are
 * JSON objects addressed by a key plus an optional subKey. Reads go through getSharedPreferences,
 * which falls back to getDefaultValue when nothing usable is stored. A default comes from the
 * key's meta value, from fixed strings, or from JSON built by recursive reads of other keys.
 * setValue rewrites one subKey inside a stored object through setSharedPreferences, and reading
 * "api_list" also stores a copy of the app_conf api list under that key.
 */
package com.baidu.vs.temai.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.baidu.vs.temai.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigProvider {

    /**
     * Base host for the app_check, app_get and host defaults; it is static and mutable, so a
     * change affects every instance.
     */
    public static String Host = "http://deals.example/";

    public static final String TAG = "ConfigProvider";

    public SharedPreferences sharedPreferences = null;
    public Context tmContext = null;

    public ConfigProvider(Context tmContext) {
        this.tmContext = tmContext;
        // Every instance opens the same default preferences file, so separate ConfigProvider
        // objects see each other's writes.
        this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(tmContext);

    }

    /**
     * get user configuration
     */
    public String getUserConf() {
        // Reads the raw value with a fixed fallback of "0" and skips getDefaultValue; the two
        // getters below do the same with an empty-string fallback.
        return sharedPreferences.getString("userConf", "0");
    }

    /**
     * get navigation configuration
     */
    public String getNavConf() {
        return sharedPreferences.getString("navigation", "");
    }

    /**
     * get app configuration
     */
    public String getAppConf() {
        return sharedPreferences.getString("appConf", "");
    }

    /**
     * store a string value under the key in sharedpreferences
     */
    public void setSharedPreferences(String key, String values) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, values);
        editor.commit();
        Log.i(TAG, "set  key:" + key + " ,value:" + values);
    }

    /**
     * set value of json sharedprefereces: if no conf exists, create json with
     * the subkey; if the subkey exists, replace its value; otherwise do nothing
     */
    public void setValue(String key, String subKey, String value) {

        // This read goes through the default fallback, so conf is null only when nothing is stored
        // and the default is also null; if the text cannot be parsed as JSON, the catch is reached
        // and nothing is written.
        String conf = this.getSharedPreferences(key, null);
        try {
            if (conf == null) { // create json
                JSONObject customJson = new JSONObject();
                customJson.put(subKey, value); // put value
                this.setSharedPreferences(key, customJson.toString()); // set value
                Log.i(TAG, "get conf null and set key=" + key + ",value="
                        + customJson.toString());
            } else {
                JSONObject customJson = new JSONObject(conf);
                // isNull is true both for a missing subKey and for a JSON null, so only subKeys
                // that already hold a value are replaced; e.g. stored {"a":"1"} with subKey a and
                // value 2 becomes {"a":"2"}, while subKey b changes nothing.
                if (!customJson.isNull(subKey)) { // key exist,put and set value
                    customJson.put(subKey, value);
                    this.setSharedPreferences(key, customJson.toString()); // set value
                    Log.i(TAG, "get conf=" + conf + " and set key=" + key
                            + ",value=" + customJson.toString());
                } else { // key not exist stop put
                    Log.w(TAG, "key not exist!");
                }
            }
        } catch (JSONException e) {
        }
    }

    /**
     * get stored value of the key, or the value of subKey inside the stored
     * json string; falls back to the default value
     */
    public String getSharedPreferences(String key, String subKey) {

        // The default is computed on every call, even when a stored value exists, so its side
        // effects, such as the api_list write, always run.
        String defaultJson = getDefaultValue(key, subKey);
        String jsonString = sharedPreferences.getString(key, null);

        // An empty stored string counts as missing, and the default was already resolved for this
        // subKey, so it is returned without parsing.
        if (jsonString == null || "".equals(jsonString)) {
            jsonString = defaultJson;
            Log.i(TAG, "get defaul json string,the key:" + key
                    + " and subKey " + subKey
                    + " can not find conf,default string:" + jsonString);
        } else {
            // if have subkey
            if (subKey != null) {
                try {
                    JSONObject customJson = new JSONObject(jsonString);
                    // Example: with {"host":"h1"} stored, subKey host returns h1, while subKey
                    // port, which is missing, returns the default for that subKey.
                    if (!customJson.isNull(subKey)) {
                        jsonString = customJson.getString(subKey);
                    } else {
                        jsonString = defaultJson;
                        Log.i(TAG, "get defaul json string,the key:" + key
                                + ",subKey:" + subKey + ",default value:"
                                + defaultJson);
                    }
                } catch (JSONException e) {
                    // When the stored text cannot be parsed, the raw stored string is returned
                    // unchanged.
                    Log.e(TAG, "get json string error,the key:" + key
                            + ",subKey:" + subKey + ",jsonString:" + jsonString);
                    e.printStackTrace();
                }
            }
        }
        return jsonString;
    }

    /**
     * get default config,the default config is from meta values and
     * constants
     */
    private String getDefaultValue(String key, String subkey) {
        // The meta value is only the baseline: each matching branch below overwrites it, and a
        // later match wins.
        String ret = Utils.getMetaValue(tmContext, key);

        if ("app_conf".equals(key) && "api_list".equals(subkey)) { // default api list

            ret = "{\"home\":\"\","
                    + "\"recommend\":\"material/temai?module=mtemai&method=recommend\","
                    + "\"hot\":\"material/temai?module=mtemai&method=hot\","
                    + "\"favorate\":\"material/temai?module=mtemai&method=favorate\","
                    + "\"focus\":\"brand/temai?module=mtemai&method=focus\","
                    + "\"delfocus\":\"brand/temai?module=mtemai&method=delfocus\","
                    + "\"hate\":\"brand/temai?module=mtemai&method=hate\","
                    + "\"gethotbrand\":\"filter/hotbrand?module=mtemai&method=get\","
                    + "\"brandfocus\":\"brand/brand?module=mtemai&method=focus\","
                    + "\"materialfocus\":\"material/temai?module=mtemai&method=focus\","
                    + "\"getFocus\":\"brand/brand?module=mtemai&method=getFocus\","
                    + "\"delfocusbrand\":\"brand/brand?module=mtemai&method=delfocus\","
                    + "\"list\":\"material/temai?module=mtemai&method=list\","
                    + "\"getleftlist\":\"filter/leftlist?module=mtemai&method=get\","
                    + "\"searchtag\":\"filter/tag?module=mtemai&method=search\","
                    + "\"search\":\"material/temai?module=mtemai&method=search\","
                    + "\"app_check\":\"appconf?module=configsvr&method=check\","
                    + "\"app_get\":\"appconf?module=configsvr&method=get\","
                    + "\"user_get\":\"conf?module=configsvr&method=get\","
                    + "\"user_set\":\"conf?module=configsvr&method=push\","
                    + "\"version_get\":\"edition/version?module=editionsvr&method=getversion&\""
                    + "}";
        }

        // Side effect: resolves app_conf/api_list, stored or built in, and saves it under
        // api_list, so api_list matches app_conf after every read.
        if ("api_list".equals(key)) {
            String apiList = getSharedPreferences("app_conf", "api_list");
            setSharedPreferences("api_list", apiList);
        }

        // These two entries default to absolute URLs on Host, while the built-in list above holds
        // relative paths.
        if ("api_list".equals(key) && "app_check".equals(subkey)) {
            ret = Host + "appconf?module=configsvr&method=check";
        }

        if ("api_list".equals(key) && "app_get".equals(subkey)) {
            ret = Host + "appconf?module=configsvr&method=get";
        }

        if ("app_conf".equals(key) && "host".equals(subkey)) {
            ret = Host;
        }

        if ("versions".equals(key)) {
            ret = "{\"update\":\"1\",\"version\":\"1.0.0.2\",\"des\":\"1.0.0.2\"}";
        }

        // Builds a flat JSON object from meta values and the user_id read, with each value placed
        // inside quotes as text.
        if ("app_info".equals(key)) {
            String res = "{";
            res += "\"trade_id\":\"" + Utils.getMetaValue(tmContext, "trade_id") + "\"";
            res += ",\"device_type\":\"" + Utils.getMetaValue(tmContext, "device_type") + "\"";
            res += ",\"version\":\"" + Utils.getMetaValue(tmContext, "app_version") + "\"";
            res += ",\"user_id\":\"" + getSharedPreferences("user_id", null) + "\"";
            res += ",\"type\":\"1\"" + "}";
            ret = res;
        }

        // When the read for page yields null, page defaults to "1"; param is inserted exactly as
        // it was read.
        if ("route".equals(key)) {
            ret = "{" + "\"page\":\""
                    + (getSharedPreferences("page", null) != null ? getSharedPreferences("page", null) : "1")
                    + "\""
                    + ",\"param\":\"" + getSharedPreferences("param", null) + "\"" + "}";
        }

        // Combines five other reads into one object, and each is inserted without quotes, so each
        // must already be JSON text. Each one resolves through its own stored-or-default path.
        if ("data".equals(key)) {
            ret = "{" + "\"app_info\":" + getSharedPreferences("app_info", null)
                    + ",\"app_conf\":" + getSharedPreferences("app_conf", null) + ""
                    + ",\"user_conf\":" + getSharedPreferences("user_conf", null) + ""
                    + ",\"versions\":" + getSharedPreferences("versions", null) + ""
                    + ",\"route\":" + getSharedPreferences("route", null) + ""
                    + "}";
        }
        return ret;
    }
}
