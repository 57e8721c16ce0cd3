/*
 * Sends GET and form POST requests with Apache HttpClient through one shared instance. Relative
 * paths are prefixed with apiBaseUrl. createParamStr builds each query from the per-call
 * parameters, the pre-encoded common parameters set by setCommonParams, and a qid timestamp.
 * Requests go out only when the stored net_connect value is "1"; otherwise, and on any failure,
 * the raw calls return null. getResult and postResult parse the body as an envelope holding
 * error_code and data and return the parsed data. apiBaseUrl, paramStr and configProvider are
 * static, so a setting changed by one caller applies to all later requests.
 */
package com.baidu.vs.temai.net;

import android.content.Context;
import android.util.Log;

import com.baidu.vs.temai.data.ConfigProvider;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class TMHttpClient {

    public static final String TAG = "TMHttpClient";
    private static TMHttpClient instance = null;
    public static String apiBaseUrl = "http://127.0.0.1/";

    public static Map<String, String> commonParams = null;

    /**
     * Holds URL-encoded key=value& pairs, which createParamStr appends as they are; an empty
     * string means no common parameters.
     */
    public static String paramStr = "";

    public static ConfigProvider configProvider = null;

    private TMHttpClient(Context tmCxt) {
        // Sets the static configProvider, which getContent and getContentWithPost read for the
        // net_connect check.
        configProvider = new ConfigProvider(tmCxt);
    }

    /**
     * Creates the instance the first time it is asked for; only the first caller's context is
     * kept, and later contexts are ignored.
     */
    public static TMHttpClient getInstance(Context tmCxt) {
        if (instance == null) {
            instance = new TMHttpClient(tmCxt);
        }
        return instance;
    }

    public void setApiBaseUrl(String url) {
        apiBaseUrl = url;
    }

    public void setCommonParams(String cp) {
        // Reset first, so each call replaces the previous set instead of adding to it; invalid
        // JSON leaves it empty.
        paramStr = "";
        JSONObject cpJson = null;
        try {
            cpJson = getJsonContent(cp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Iterator<String> keys = null;

        if (cpJson != null) {
            keys = cpJson.keys();
        }

        String value = null;

        while (keys != null && keys.hasNext()) {
            String key = keys.next();
            try {
                // Each value is URL-encoded as UTF-8, so {"uid":"a b"} yields uid=a+b&; keys are
                // added without encoding.
                value = URLEncoder.encode(cpJson.getString(key), "UTF-8");
            } catch (JSONException | UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if (value != null) {
                paramStr = paramStr + key + "=" + value + "&";
            }
        }
    }

    /**
     * Returns the raw response body, or null when the network flag is off or any exception occurs;
     * map may be null.
     */
    public String getContent(String geturl, Map<String, String> map) {

        String ret = null;
        Log.i(TAG, "getContent geturl:" + geturl + " ,http index:" + geturl.indexOf("http://"));
        if (geturl.indexOf("http://") == -1) {
            geturl = apiBaseUrl + geturl;
        }

        // The flag is read through ConfigProvider, so it falls back to the net_connect default
        // when nothing is stored.
        if ("1".equals(configProvider.getSharedPreferences("net_connect", null))) {
            try {
                geturl += createParamStr(map, geturl);
                HttpGet getMethod = createGet(geturl);
                Log.i(TAG, "getContent geturl:" + geturl);
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpResponse response = httpClient.execute(getMethod); // client发起请求
                ret = EntityUtils.toString(response.getEntity()); // 生成字符串结果
                // A new client is built for each request, and its connection manager is shut down
                // after the body is read.
                httpClient.getConnectionManager().shutdown();
                Log.i(TAG, "getContent content:" + ret);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        } else {
            Log.e(TAG, "not network connect");
        }

        return ret;
    }

    /**
     * Example: the body {"error_code":0,"data":{"a":1}} returns {"a":1}; a positive or missing
     * error_code, empty data, a null body or unparsable JSON all give null.
     */
    public JSONObject getResult(String getUrl, Map<String, String> map) {

        String content = getContent(getUrl, map);

        JSONObject res = null;

        if (!"".equals(content) && content != null) {
            try {
                JSONObject jsonC = getJsonContent(content);

                if (jsonC == null) {
                    Log.e(TAG, "get null jsonObj,content:" + content);
                } else {
                    // error_code 0 means success; positive codes are logged, and negative or null
                    // codes fall through to the unknown-content branch.
                    if (!jsonC.isNull("error_code") && jsonC.getInt("error_code") == 0) {

                        String data = jsonC.getString("data");
                        if (!"".equals(data)) {
                            res = getJsonContent(data);
                        } else {
                            // sometimes there is no data
                            Log.i(TAG, "get empty data,dataStr:" + data);
                        }

                    } else if (!jsonC.isNull("error_code") && jsonC.getInt("error_code") > 0) {
                        Log.e(TAG, "error_code:" + jsonC.getInt("error_code"));
                    } else {
                        Log.e(TAG, "something error, unknow content:" + content);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "get empty content :" + content);
        }
        return res;
    }

    public JSONObject getJsonContent(String content) throws JSONException {
        return new JSONObject(content);
    }

    /**
     * getParams may be null because createParamStr skips a null map, but postParams is iterated
     * directly and must be non-null.
     */
    public String getContentWithPost(String geturl, Map<String, String> getParams,
            Map<String, String> postParams) {

        String ret = null;
        Log.i(TAG, "getContentWithPost geturl:" + geturl + " ,http index:" + geturl.indexOf("http://"));
        if (geturl.indexOf("http://") == -1) {
            geturl = apiBaseUrl + geturl;
        }
        if ("1".equals(configProvider.getSharedPreferences("net_connect", null))) {
            try {
                geturl += createParamStr(getParams, geturl);

                HttpPost httpPostMethod = createPost(geturl);

                // post data
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                for (Map.Entry<String, String> entry : postParams.entrySet()) {
                    nameValuePairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
                }

                // The POST body is form-encoded in UTF-8, while the GET-side parameters still go
                // into the URL query.
                httpPostMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpResponse response = httpClient.execute(httpPostMethod); // client发起请求
                // 生成字符串结果
                ret = EntityUtils.toString(response.getEntity());
                httpClient.getConnectionManager().shutdown();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        } else {
            Log.e(TAG, "not network connect");
        }
        return ret;
    }

    /**
     * Sends post as the form body with no extra query parameters, then unwraps the same
     * error_code/data envelope as getResult; post must be non-null because it is logged and
     * iterated.
     */
    public JSONObject postResult(String getUrl, Map<String, String> post) {
        Log.i(TAG, "get post params,params:" + post.toString());
        String content = getContentWithPost(getUrl, null, post);

        JSONObject res = null;

        if (!"".equals(content) && content != null) {
            try {
                JSONObject jsonC = getJsonContent(content);

                if (jsonC == null) {
                    Log.e(TAG, "get null jsonObj,content:" + content);
                } else {
                    if (!jsonC.isNull("error_code") && jsonC.getInt("error_code") == 0) {

                        String data = jsonC.getString("data");
                        if (!"".equals(data)) {
                            res = getJsonContent(data);
                        } else {
                            // sometimes there is no data
                            Log.i(TAG, "get empty data,dataStr:" + data);
                        }

                    } else if (!jsonC.isNull("error_code") && jsonC.getInt("error_code") > 0) {
                        Log.e(TAG, "error_code:" + jsonC.getInt("error_code"));
                    } else {
                        Log.e(TAG, "something error, unknow content:" + content);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "get empty content :" + content);
        }
        return res;
    }

    public HttpGet createGet(String url) {
        return new HttpGet(url);
    }

    public HttpPost createPost(String url) {
        return new HttpPost(url);
    }

    /**
     * Builds the suffix added to geturl: e.g. geturl list?x=1, params {a:"b c"} and paramStr
     * uid=7& give &a=b+c&uid=7&qid=<current millis>. A URL with no ? gets a suffix starting with ?
     * instead. Values are encoded, but keys are not.
     */
    private String createParamStr(Map<String, String> params, String geturl)
            throws UnsupportedEncodingException {
        StringBuffer sb;
        if (geturl.indexOf("?") > 0) {
            sb = new StringBuffer("&");
        } else {
            sb = new StringBuffer("?");
        }

        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                sb.append(entry.getKey()).append("=").append(URLEncoder.encode(entry.getValue(), "UTF-8"))
                        .append("&");
            }
        }

        if (!"".equals(paramStr)) {
            sb.append(paramStr);
        }

        // qid always comes last and holds the current time in milliseconds, so the suffix never
        // ends with a trailing &.
        sb.append("qid").append("=").append(System.currentTimeMillis());
        return sb.toString();
    }

}
