/*
 * Checks a plain start of BaiduTemai without running its services: the page and the three Cordova
 * plugins, the network state recorded at start, the queued sync service, and the meta-data lookup.
 */
package com.baidu.vs.temai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.baidu.vs.temai.data.ConfigProvider;
import com.baidu.vs.temai.plugins.ApiPlugin;
import com.baidu.vs.temai.plugins.ConfigPlugin;
import com.baidu.vs.temai.plugins.VersionPlugin;
import com.baidu.vs.temai.utils.Utils;

import org.apache.cordova.PluginManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startLoadsThePageRegistersThePluginsAndSyncsConfig() throws Exception {
        BaiduTemai activity = Launch.start("http://127.0.0.1:9/").get();

        assertEquals(Launch.PAGE, Launch.loadedUrl(activity));
        PluginManager plugins = Launch.appView(activity).getPluginManager();
        assertEquals(ConfigPlugin.class, plugins.getPlugin("ConfigPlugin").getClass());
        assertEquals(ApiPlugin.class, plugins.getPlugin("ApiPlugin").getClass());
        assertEquals(VersionPlugin.class, plugins.getPlugin("VersionPlugin").getClass());
        // Robolectric's default active network is connected, so initApp records 1.
        assertEquals("1", new ConfigProvider(activity).getSharedPreferences("net_connect", null));
        // The first service requested is the sync service, matched by its action.
        assertEquals("com.baidu.vs.temai.service.TMAsyncService",
                shadowOf(activity.getApplication()).getNextStartedService().getAction());
    }

    @Test
    public void startWithoutNetworkRecordsNoConnection() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Removing the active network before start makes initApp record 0.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        BaiduTemai activity = Launch.start("http://127.0.0.1:9/").get();

        assertEquals("0", new ConfigProvider(activity).getSharedPreferences("net_connect", null));
    }

    @Test
    public void missingMetaDataIsNull() {
        Context app = RuntimeEnvironment.getApplication();
        // The manifest sets app_version to 1.0.0; an unknown key gives null rather than an
        // exception.
        assertEquals("1.0.0", Utils.getMetaValue(app, "app_version"));
        assertNull(Utils.getMetaValue(app, "no_such_key"));
    }
}
