/*
 * Tests of the config sync that TMAsyncService runs at start: what it stores from ApiServer in
 * ConfigProvider's preferences, how ConfigPlugin actions read and write them, and how a positive
 * sync_time_interval keeps the service running. Launch.start queues the service and
 * Launch.runServices runs it to its end, so assertions after runServices see a finished sync. Each
 * preference holds a JSON object: a null key reads the whole object and a key reads one field.
 */
package com.baidu.vs.temai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.baidu.vs.temai.data.ConfigProvider;
import com.baidu.vs.temai.service.TMAsyncService;

import apiserver.ApiServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ConfigSyncTest {
    ApiServer server;
    Application app;
    ConfigProvider config;

    @Before
    public void setUp() throws Exception {
        server = Launch.server();
        app = RuntimeEnvironment.getApplication();
        // Built on the same Application as the activity, so it sees the preferences the app
        // writes.
        config = new ConfigProvider(app);
    }

    @Test
    public void launchSyncStoresServerConfAndAnUnchangedConfIsKept() throws Exception {
        Launch.start(server.base());
        Launch.runServices(app);

        assertEquals(server.base(), config.getSharedPreferences("app_conf", "host"));
        // The server's latest version is 1.0.1 and the app's meta-data app_version is 1.0.0, so
        // need_update is stored as 1.
        assertEquals("1", config.getSharedPreferences("versions", "need_update"));
        assertEquals("{\"user_push_switch\":\"1\",\"user_image_switch\":\"1\"}",
                config.getSharedPreferences("user_conf", null));

        // A versions value that the second sync must not overwrite, because the server's answer is
        // unchanged.
        config.setSharedPreferences("versions", "{\"kept\":\"1\"}");
        Launch.start(server.base());
        Launch.runServices(app);

        assertEquals("1", config.getSharedPreferences("versions", "kept"));
    }

    @Test
    public void asyncSetsTheUserSettingLocallyAndOnTheServer() throws Exception {
        BaiduTemai activity = Launch.start(server.base()).get();
        Launch.runServices(app);

        // async stores the switch locally and queues a service to send it; the runServices after
        // it performs that request.
        assertEquals("OK: true", Launch.call(activity, "ConfigPlugin", "async", "[\"user_push_switch\",\"0\"]"));
        Launch.runServices(app);

        // The local value now reads 0, matching the server's.
        assertEquals("OK: 0", Launch.call(activity, "ConfigPlugin", "callback", "[\"user_conf\",\"user_push_switch\"]"));
        assertEquals("0", server.userConf("null").get("user_push_switch"));
    }

    @Test
    public void configActions() throws Exception {
        BaiduTemai activity = Launch.start(server.base()).get();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        assertEquals("OK: Hello PhoneGap", Launch.call(activity, "ConfigPlugin", "hello", "[]"));
        assertEquals("OK: true", Launch.call(activity, "ConfigPlugin", "setvalue", "[\"page\",\"3\"]"));
        // route is read back from what setvalue stored; param was never set and reads as the
        // string "null".
        assertEquals("OK: {\"page\":\"3\",\"param\":\"null\"}", Launch.call(activity, "ConfigPlugin", "callback", "[\"route\"]"));
        assertEquals("ERROR: Expected one non-empty string argument.",
                Launch.call(activity, "ConfigPlugin", "callback", "[\"no_such_key\"]"));

        Launch.call(activity, "ConfigPlugin", "sendmsg", "[\"send\"]");
        // sendmsg with send posts notification 123, and with cancel removes it.
        assertEquals("hello phonegap", shadowOf(nm).getNotification(123).extras.get("android.text"));
        Launch.call(activity, "ConfigPlugin", "sendmsg", "[\"cancel\"]");
        assertNull(shadowOf(nm).getNotification(123));
    }

    @Test
    public void withoutNetworkNoRequestIsMadeAndTheStoredConfStays() throws Exception {
        Launch.start(server.base());
        // No connection is recorded after start but before the service runs, so the sync must skip
        // every request.
        config.setSharedPreferences("net_connect", "0");
        config.setSharedPreferences("app_conf", "{\"host\":\"stored\"}");
        Launch.runServices(app);

        assertEquals("{\"host\":\"stored\"}", config.getSharedPreferences("app_conf", null));
        // No user conf was ever fetched.
        assertNull(config.getSharedPreferences("user_conf", null));
    }

    @Test
    public void anErrorAnswerStoresNothing() throws Exception {
        Launch.start(server.base());
        // api_list points both requests at a method the server doesn't know, so both get an error
        // answer.
        String appConf = "{\"api_list\":{\"app_check\":\"appconf?module=configsvr&method=unknown\","
                + "\"user_get\":\"conf?module=configsvr&method=unknown\"}}";
        config.setSharedPreferences("app_conf", appConf);
        Launch.runServices(app);

        // The stored app_conf is left exactly as it was rather than replaced by the error answer.
        assertEquals(appConf, config.getSharedPreferences("app_conf", null));
        assertNull(config.getSharedPreferences("user_conf", null));
    }

    @Test
    public void aPositiveIntervalSyncsAgainUntilTheIntervalGoesOrTheServiceIsDestroyed() throws Exception {
        // An interval of 1 from the server makes the service sync again instead of stopping.
        server.syncTimeInterval = 1;
        Launch.start(server.base());
        // The queued start intent is reused to build the service by hand, so the test decides when
        // it is destroyed.
        Intent intent = shadowOf(app).getNextStartedService();

        ServiceController<TMAsyncService> service = syncOnce(intent);
        // Once the next sync reads 0, the service must stop by itself within 10 seconds.
        server.syncTimeInterval = 0;
        assertTrue(endsWithin(service, 10));
        service.destroy();

        // Second case: the interval stays 1, and only destroying the service ends it.
        server.syncTimeInterval = 1;
        service = syncOnce(intent);
        service.destroy();
        assertTrue(endsWithin(service, 10));
    }

    /** starts TMAsyncService and returns once its first sync has stored the server's interval */
    private ServiceController<TMAsyncService> syncOnce(Intent intent) throws Exception {
        ServiceController<TMAsyncService> service = Robolectric.buildService(TMAsyncService.class, intent)
                .create().startCommand(0, 1);
        String interval = String.valueOf(server.syncTimeInterval);
        // Polls every 10 ms, at most 1000 times (about 10 s), until app_conf's sync_time_interval
        // equals the server's; on timeout it still returns and the later assertion fails.
        for (int i = 0; i < 1000 && !interval.equals(config.getSharedPreferences("app_conf", "sync_time_interval")); i++) {
            Thread.sleep(10);
        }
        return service;
    }

    private static boolean endsWithin(ServiceController<?> service, int seconds) throws Exception {
        // seconds * 100 polls of 10 ms each, so 10 seconds gives 1000 tries.
        for (int i = 0; i < seconds * 100 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
            Thread.sleep(10);
        }
        // Checked once more, so a stop during the last sleep still counts.
        return shadowOf(service.get()).isStoppedBySelf();
    }
}
