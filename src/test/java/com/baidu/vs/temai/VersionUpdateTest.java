/*
 * Tests of the update flow that VersionPlugin's callback starts. After the launch sync has stored
 * versions, the callback queues a download service. That service saves the package to
 * Download/BaiduTemai.apk on external storage and then starts a VIEW intent for the installer. The
 * package comes either from ApiServer or from an HttpServer built in the test, which also covers a
 * response without a length, a 404 and a Download path that is a file.
 */
package com.baidu.vs.temai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.baidu.vs.temai.data.ConfigProvider;

import apiserver.ApiServer;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VersionUpdateTest {
    ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = Launch.server();
    }

    @Test
    public void anOlderVersionDownloadsTheUpdateAndOpensTheInstaller() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BaiduTemai activity = Launch.start(server.base()).get();
        // The launch sync stores need_update 1, since the server's 1.0.1 is newer than the app's
        // 1.0.0.
        Launch.runServices(app);

        // The callback answers succ at once; the download itself runs in the service it queued.
        assertEquals("OK: succ", Launch.call(activity, "VersionPlugin", "callback", "[]"));
        Launch.runServices(app);

        File apk = new File(Environment.getExternalStorageDirectory(), "Download/BaiduTemai.apk");
        // The saved file must equal the server's package byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/files/app/BaiduTemai.apk")),
                Files.readAllBytes(apk.toPath()));
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        // The installer is opened on the saved file's path, with the package MIME type.
        assertEquals(apk.getAbsolutePath(), installer.getData().getPath());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // No notification with id 1 remains once the download has ended.
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1));
    }

    @Test
    public void noUpdateNeededStartsNoService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BaiduTemai activity = Launch.start(server.base()).get();
        // Drops the sync service queued at start, so any service found afterwards comes from the
        // callback.
        shadowOf(app).clearStartedServices();
        // need_update 0 means the callback must queue no download.
        new ConfigProvider(app).setSharedPreferences("versions", "{\"need_update\":\"0\"}");

        assertEquals("OK: succ", Launch.call(activity, "VersionPlugin", "callback", "[]"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aDownloadWithoutLengthOpensTheInstallerAndAFailedOneDoesNot() throws Exception {
        byte[] apk = Files.readAllBytes(Paths.get("stubs/server/files/app/BaiduTemai.apk"));
        HttpServer files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files.createContext("/", ex -> {
            // Serves the package only at /chunked.apk; every other path gets a 404 with no body,
            // which -1 requests.
            boolean found = ex.getRequestURI().getPath().equals("/chunked.apk");
            ex.sendResponseHeaders(found ? 200 : 404, found ? 0 : -1); // 0: chunked, no length header
            ex.getResponseBody().write(found ? apk : new byte[0]);
            ex.close();
        });
        files.start();
        // The server was bound to port 0, so the actual port is read back from its address.
        String base = "http://127.0.0.1:" + files.getAddress().getPort() + "/";
        Application app = RuntimeEnvironment.getApplication();
        BaiduTemai activity = Launch.start(server.base()).get();
        // The launch sync runs first, so the updates below start from a synced state.
        Launch.runServices(app);
        File download = new File(Environment.getExternalStorageDirectory(), "Download/BaiduTemai.apk");

        update(activity, base + "chunked.apk");
        assertArrayEquals(apk, Files.readAllBytes(download.toPath()));
        // Without a Content-Length, the whole body is still saved and the installer opens.
        assertNotNull(shadowOf(app).getNextStartedActivity());

        update(activity, base + "missing.apk");
        // A 404 answer opens no installer.
        assertNull(shadowOf(app).getNextStartedActivity());

        download.delete();
        download.getParentFile().delete();
        // With a file in place of the Download folder the package can't be saved, and the
        // installer must not open.
        download.getParentFile().createNewFile(); // the package can't be written
        update(activity, base + "chunked.apk");
        assertNull(shadowOf(app).getNextStartedActivity());
        files.stop(0);
    }

    private static void update(BaiduTemai activity, String url) throws Exception {
        // Overwrites versions so that each update downloads from the given download_url, whatever
        // the sync stored.
        new ConfigProvider(activity).setSharedPreferences("versions",
                "{\"need_update\":\"1\",\"download_url\":\"" + url + "\"}");
        assertEquals("OK: succ", Launch.call(activity, "VersionPlugin", "callback", "[]"));
        // Runs the download service to its end before the caller checks the file and the started
        // activities.
        Launch.runServices(activity.getApplication());
    }
}
