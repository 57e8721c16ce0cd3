/*
 * Tests of how the app handles broadcasts, using ConfigProvider to set up and read its
 * preferences. Push messages from Launch.sendPush must store cleaned params and notify only when
 * the user's push switch is on. Connectivity changes must record net_connect and net_name. Only
 * the resume test starts the activity.
 */
package com.baidu.vs.temai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.baidu.vs.temai.data.ConfigProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PushAndNetworkTest {
    Application app;
    ConfigProvider config;
    NotificationManager nm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        config = new ConfigProvider(app);
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void pushMessageStoresCleanParamsAndNotifies() {
        // Push is switched on, so the message should be shown as well as stored.
        config.setSharedPreferences("user_conf", "{\"user_push_switch\":\"1\"}");

        Launch.sendPush(app, "Sale starts", "{\"brand_name\":\"Acme <b>!\"}");

        // The space, <, > and ! are dropped: "Acme <b>!" becomes "Acmeb", keeping the b from the
        // tag.
        assertEquals("{\"brand_name\":\"Acmeb\"}", config.getSharedPreferences("params", null));
        assertEquals(1, nm.getActiveNotifications().length);
        assertEquals("Sale starts", nm.getActiveNotifications()[0].getNotification().extras.get("android.text"));
    }

    @Test
    public void pushSwitchOffKeepsParamsWithoutNotifying() {
        // Push switched off: params are still stored, but nothing is shown.
        config.setSharedPreferences("user_conf", "{\"user_push_switch\":\"0\"}");

        Launch.sendPush(app, "Sale starts", "{\"brand_name\":\"Acme\"}");

        assertEquals("{\"brand_name\":\"Acme\"}", config.getSharedPreferences("params", null));
        assertEquals(0, nm.getActiveNotifications().length);
    }

    @Test
    public void pushWithoutBrandNameStoresNothing() {
        // Without brand_name, params are not stored at all.
        Launch.sendPush(app, "Sale starts", "{\"other\":\"Acme\"}");

        assertNull(config.getSharedPreferences("params", null));
    }

    @Test
    public void resumeReloadsThePageOnlyWithStoredParams() throws Exception {
        // No services are run in this test, so nothing is requested from this host.
        ActivityController<BaiduTemai> controller = Launch.start("http://127.0.0.1:9/");
        // Blanked so the next assertion shows whether resume loaded anything.
        Launch.clearLoadedUrl(controller.get());
        controller.pause().resume();
        assertEquals("about:blank", Launch.loadedUrl(controller.get()));

        config.setSharedPreferences("params", "{\"brand_name\":\"Acme\"}");
        controller.pause().resume();
        // With params stored, resume loads the page again.
        assertEquals(Launch.PAGE, Launch.loadedUrl(controller.get()));
    }

    @Test
    public void connectivityChangeRecordsTheNetworkState() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Sets the type name that getTypeName returns and that is stored as net_name.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(cm).setActiveNetworkInfo(wifi);
        // Delivered to the receiver when the main looper idles below.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", config.getSharedPreferences("net_connect", null));
        assertEquals("WIFI", config.getSharedPreferences("net_name", null));

        // No active network at all records net_connect 0.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0", config.getSharedPreferences("net_connect", null));
    }
}
