/*
 * Robolectric host for BaiduTemai, shared by the tests and also runnable on its own. start builds
 * and resumes the activity against a given API host. call invokes a Cordova plugin action as the
 * page's cordova.exec would and turns the result into text. runServices runs every service the app
 * asked to start until none are left, and sendPush broadcasts a push message. The launch test
 * chains these from system properties and prints the loaded URL, call results, stored params,
 * notifications and started activities. appView reads CordovaActivity's private field, and
 * loadedUrl, clearLoadedUrl and call all go through it.
 */
package com.baidu.vs.temai;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.webkit.WebView;

import com.baidu.vs.temai.data.ConfigProvider;
import com.baidu.vs.temai.net.TMHttpClient;

import apiserver.ApiServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part, as Android does it: starts BaiduTemai, passes the page's plugin calls
 * to the plugins, runs the services that the app asks for and delivers push messages.
 * Settings: -Dhost=http://127.0.0.1:PORT/ (the API server), -Dcalls='Plugin action [args]; ...',
 * -Dpush='message|{"brand_name":"..."}'.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    /**
     * The page BaiduTemai loads at start, and again on resume when params are stored.
     */
    static final String PAGE = "file:///android_asset/src/index.html";

    @Test
    public void launch() throws Exception {
        // Sends the app's Log output to the console.
        ShadowLog.stream = System.out;
        ActivityController<BaiduTemai> controller = start(System.getProperty("host"));
        Application app = controller.get().getApplication();
        System.out.println("loaded: " + loadedUrl(controller.get()));
        runServices(app);
        String calls = System.getProperty("calls", "").trim();
        // An empty property gives no calls; splitting "" would yield one empty call.
        for (String call : calls.isEmpty() ? new String[0] : calls.split(";")) {
            // Splits into at most plugin, action and the rest, so an argument array with spaces
            // stays whole: "ConfigPlugin setvalue [\"page\", \"3\"]" gives three parts; a call of
            // fewer than two words throws.
            String[] parts = call.trim().split("\\s+", 3);
            String result = call(controller.get(), parts[0], parts[1], parts.length > 2 ? parts[2] : "[]");
            System.out.println("call " + call.trim() + " -> " + result);
            // Services queued by a call run before the next call.
            runServices(app);
        }
        String push = System.getProperty("push");
        if (push != null) {
            // Splits at the first |, so the custom content may itself contain |; without one the
            // content is empty.
            String[] parts = push.split("\\|", 2);
            sendPush(app, parts[0], parts.length > 1 ? parts[1] : "");
            System.out.println("stored params: " + new ConfigProvider(app).getSharedPreferences("params", null));
            // Blanks the WebView so the URL printed after resume shows whether resume loaded the
            // page again.
            clearLoadedUrl(controller.get());
            controller.pause().resume();
            System.out.println("after resume, loaded: " + loadedUrl(controller.get()));
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification n : nm.getActiveNotifications()) {
            System.out.println("notification " + n.getId() + ": " + n.getNotification().extras.get("android.title")
                    + " / " + n.getNotification().extras.get("android.text"));
        }
        Intent started;
        // Drains every activity the app started, such as browser views and the installer.
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            System.out.println("activity started: " + started.getAction() + " " + started.getDataString()
                    + (started.getType() == null ? "" : " " + started.getType()));
            // For file URIs, such as the downloaded package, reports whether the file exists and
            // its size.
            if ("file".equals(started.getScheme())) {
                File file = new File(started.getData().getPath());
                System.out.println("  " + file + (file.exists() ? ": " + file.length() + " bytes" : ": missing"));
            }
        }
    }

    /**
     * Static, so all tests in one JVM reuse one server; server() resets its per-test state.
     */
    private static ApiServer server;

    /** the API server stand-in that the tests share (latest version 1.0.1), with no user confs or interval yet */
    static ApiServer server() throws IOException {
        if (server == null) {
            server = new ApiServer(0, "1.0.1", null);
        }
        // Cleared on every call so user confs and an interval left by one test don't reach the
        // next.
        server.users.clear();
        server.syncTimeInterval = null;
        return server;
    }

    /** creates and resumes BaiduTemai, with ConfigProvider.Host at host when one is given */
    static ActivityController<BaiduTemai> start(String host) throws Exception {
        if (host != null) {
            // ConfigProvider.Host is static, so passing null keeps whatever host an earlier start
            // set.
            ConfigProvider.Host = host;
        }
        // the client outlives an Application; give it this one's preferences
        TMHttpClient.configProvider = new ConfigProvider(RuntimeEnvironment.getApplication());
        // setup() runs create, start, postCreate, resume and visible in order.
        return Robolectric.buildActivity(BaiduTemai.class).setup();
    }

    static CordovaWebView appView(CordovaActivity activity) throws Exception {
        // The field is looked up on CordovaActivity itself, because getDeclaredField doesn't see
        // fields a superclass declares.
        Field field = CordovaActivity.class.getDeclaredField("appView");
        field.setAccessible(true);
        return (CordovaWebView) field.get(activity);
    }

    static String loadedUrl(CordovaActivity activity) throws Exception {
        // The shadow records the last loadUrl call, so this reads about:blank after
        // clearLoadedUrl.
        return shadowOf((WebView) appView(activity).getView()).getLastLoadedUrl();
    }

    static void clearLoadedUrl(CordovaActivity activity) throws Exception {
        ((WebView) appView(activity).getView()).loadUrl("about:blank");
    }

    /** what the page's cordova.exec(ok, fail, plugin, action, args) gets: "OK: message" or "ERROR: message" */
    static String call(CordovaActivity activity, String plugin, String action, String args) throws Exception {
        // Only results sent before execute returns are caught; a result sent later, for example
        // from another thread, is missing from the answer.
        final List<String> got = new ArrayList<>();
        CallbackContext callback = new CallbackContext("Launch", appView(activity)) {
            @Override
            public void sendPluginResult(PluginResult result) {
                // getStatus returns an int, hence the ordinal comparison; any status but OK,
                // NO_RESULT included, is shown as ERROR.
                got.add((result.getStatus() == PluginResult.Status.OK.ordinal() ? "OK: " : "ERROR: ")
                        + result.getStrMessage());
            }
        };
        boolean handled = appView(activity).getPluginManager().getPlugin(plugin)
                .execute(action, new JSONArray(args), callback);
        // execute returning false gives "not handled", nothing sent gives "(no result)", and
        // several results are joined by newlines.
        return !handled ? "not handled" : got.isEmpty() ? "(no result)" : String.join("\n", got);
    }

    /** runs each service that the app asked Android to start, and waits for it to end */
    static void runServices(Application app) throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // The class comes from resolving the intent against the manifest, so the intent must
            // match a declared service.
            String name = app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
            System.out.println("service " + name + ": " + intent);
            @SuppressWarnings("unchecked")
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name);
            // Loopers that exist before the service starts; only loopers it creates afterwards are
            // idled below.
            List<Looper> others = new ArrayList<>(ShadowLooper.getAllLoopers());
            ServiceController<? extends Service> service = Robolectric.buildService(cls, intent).create()
                    .startCommand(0, 1);
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (!others.contains(looper) && looper.getThread().isAlive()) {
                    // Idling a new, live looper runs the work the service posted to its own
                    // thread.
                    shadowOf(looper).idle();
                }
            }
            // A service that called stopSelf is destroyed so its onDestroy runs; one that didn't
            // stays alive.
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
            }
            // Work posted to the main thread runs last and may queue more services, which the loop
            // then picks up.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** delivers a push message as the push service broadcasts it */
    static void sendPush(Application app, String message, String customContent) {
        // The action on which push messages arrive; setPackage limits delivery to this app's
        // receivers.
        Intent intent = new Intent("com.baidu.android.pushservice.action.MESSAGE");
        intent.setPackage(app.getPackageName());
        intent.putExtra("message_string", message);
        intent.putExtra("extra_extra_custom_content", customContent);
        app.sendBroadcast(intent);
        // Broadcasts are delivered on the main looper, so idling it runs the receiver before this
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
