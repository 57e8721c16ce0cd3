/*
 * Robolectric tests of ApiPlugin. Each test starts BaiduTemai against the shared ApiServer and
 * lets the startup services finish. It then calls plugin actions through Launch.call and checks
 * both the text the page would get and what reached the server. The callback arguments are a JSON
 * array: the API name, a JSON-encoded params string and the HTTP method.
 */
package com.baidu.vs.temai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import apiserver.ApiServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiPluginTest {
    ApiServer server;
    Application app;
    BaiduTemai activity;

    @Before
    public void setUp() throws Exception {
        server = Launch.server();
        app = RuntimeEnvironment.getApplication();
        activity = Launch.start(server.base()).get();
        // Runs the sync service queued at start, so its requests are done before the tests call
        // the plugin.
        Launch.runServices(app);
    }

    @Test
    public void callbackSendsThePageParamsByGet() throws Exception {
        // The default user conf has "1" for both switches, so a 0 in the answer shows it came from
        // the server.
        server.userConf("guest").put("user_image_switch", "0");

        assertEquals("OK: {\"error_code\":0,\"data\":{\"user_push_switch\":\"1\",\"user_image_switch\":\"0\"}}",
                Launch.call(activity, "ApiPlugin", "callback", "[\"user_get\",\"{\\\"user_id\\\":\\\"guest\\\"}\",\"get\"]"));

        // A user_id with a space, & and = must arrive as one value and one key, which holds only
        // if the params are URL-encoded.
        Launch.call(activity, "ApiPlugin", "callback", "[\"user_get\",\"{\\\"user_id\\\":\\\"a b&c=d\\\"}\",\"get\"]");
        assertTrue(server.users.containsKey("a b&c=d"));
    }

    @Test
    public void callbackSendsThePageParamsByPost() throws Exception {
        // The config value is itself JSON nested inside the params string, hence three levels of
        // escaping; the method is upper-case POST here and lower-case get above.
        String result = Launch.call(activity, "ApiPlugin", "callback",
                "[\"user_set\",\"{\\\"config\\\":\\\"{\\\\\\\"user_image_switch\\\\\\\":\\\\\\\"0\\\\\\\"}\\\"}\",\"POST\"]");

        assertTrue(result, result.startsWith("OK: {\"error_code\":0"));
        // No user_id is sent, so the server files the change under the key "null".
        assertEquals("0", server.userConf("null").get("user_image_switch"));
    }

    @Test
    public void callbackOfAnUnknownApiIsAnError() throws Exception {
        // An API name not in the app's api_list gets the same error text as a missing argument.
        assertEquals("ERROR: Expected one non-empty string argument.",
                Launch.call(activity, "ApiPlugin", "callback", "[\"no_such_api\",null,\"GET\"]"));
    }

    @Test
    public void openbrowserViewsTheUrlOrTheDefault() throws Exception {
        Launch.call(activity, "ApiPlugin", "openbrowser", "[\"http://127.0.0.1/page\"]");
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1/page", view.getDataString());

        // With no argument, the default address is opened.
        Launch.call(activity, "ApiPlugin", "openbrowser", "[]");
        assertEquals("http://temai.baidu.com", shadowOf(app).getNextStartedActivity().getDataString());
    }
}
