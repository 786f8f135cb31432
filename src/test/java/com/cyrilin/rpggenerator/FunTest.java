/*
 * Exercises the helpers that MainActivity starts at launch, which are the download prompt and the
 * daily version check, along with the store, launch and state queries that Fun offers. Each test
 * runs against a freshly set-up activity under Robolectric. The update-check tests start a local
 * HTTP server and point the JVM's plain-HTTP proxy properties at it, so each request lands there
 * and is recorded in asked. stopServer undoes both after every test. yesterday makes the stored
 * check time more than a day old so that the next check is due. awaitRequests then waits for the
 * round trip to finish before the assertions run.
 */
package com.cyrilin.rpggenerator;

import static com.cyrilin.rpggenerator.PhoneTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cyrilin.rpggenerator.Utilities.Fun;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** What MainActivity starts through Fun, and what Fun offers its callers. */
@RunWith(RobolectricTestRunner.class)
public class FunTest {
    /**
     * Built anew before each test, and its onCreate has already run warnDownload and
     * checkForDailyUpdate once.
     */
    MainActivity activity;
    SharedPreferences prefs;
    HttpServer server;
    /**
     * The body served for every request. The handler reads it when it answers, so it must be set
     * before the request goes out.
     */
    String reply;
    /**
     * Holds request URIs in arrival order. The server thread appends while the test thread reads,
     * which is why a copy-on-write list is used.
     */
    final List<String> asked = new CopyOnWriteArrayList<>();

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    @After
    public void stopServer() {
        // server stays null in tests that never call serve. A delay of 0 stops the server at once.
        if (server != null) server.stop(0);
        // Clearing the proxy keeps later tests from sending their requests to a stopped server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void downloadPromptAsksOnceWhenOnlyTheSrdIsThere() throws Exception {
        // This is the prompt shown by the launch in start, whose stored data holds a single
        // source.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("only have the SRD"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the click handler run and start the activity that the next
        // line reads.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Fun.CONTENT_URL, shadowOf(activity).getNextStartedActivity().getDataString());

        // A second launch shares the same preferences, so no new prompt may appear and the latest
        // dialog is still the first one.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertSame(dialog, ShadowDialog.getLatestDialog());
        // Two sources: nothing to ask, even with fresh settings.
        new Fun(activity).warnDownload(activity.getSharedPreferences("fresh", 0),
                new JSONArray("[{\"acronym\":\"SRD\"},{\"acronym\":\"XGE\"}]"));
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    /** Serves reply to every request, through the JVM's proxy settings, on this machine. */
    void serve() throws Exception {
        // Port 0 lets the system choose a free port, which is read back through getAddress for the
        // proxy setting.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A request sent through a proxy carries an absolute URI, which is why the test later
            // compares a full URL.
            asked.add(exchange.getRequestURI().toString());
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // Sending the exact length makes this a fixed-length response that the client reads to
            // its end.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Only http requests follow these properties. The version-check URL asserted below uses
        // http, so it is routed here.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    /** Waits until the server has answered count requests and Volley has delivered the reply. */
    void awaitRequests(int count) {
        // Polls for at most 250 rounds. Each settle sleeps ten times 10 ms, about 100 ms of wall
        // time, so the wait is roughly 25 s at most.
        for (int i = 0; i < 250 && asked.size() < count; i++) settle();
        // Two more rounds after the request arrives let the response reach the main looper and be
        // handled there.
        settle();
        settle();
        // Checking for equality rather than at least the count also catches a repeated request.
        assertEquals(count, asked.size());
    }

    void yesterday() {
        // One day plus one second ago, so more than a full day has passed however the boundary is
        // compared.
        prefs.edit().putLong("lastChecked", System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS - 1000).apply();
    }

    List<Notification> notifications() {
        return shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void dailyUpdateCheckNotifiesOfANewerVersion() throws Exception {
        serve();
        reply = "[{\"5eo\":4}]";
        // The first check only notes the time.
        prefs.edit().remove("lastChecked").putInt("dbVersion", 3).apply();
        // With no stored time, this launch only records the current time and sends nothing.
        Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        assertEquals(0, asked.size());
        assertTrue(prefs.getLong("lastChecked", 0) > 0);
        // Now the stored time is over a day old, so the next launch makes the check.
        yesterday();
        Robolectric.buildActivity(MainActivity.class).setup();
        // The reply's 4 is above the stored 3, so one notification is expected and dbVersion rises
        // to 4.
        awaitRequests(1);
        assertEquals("http://content-host.example/version_check.json", asked.get(0));
        Notification notification = notifications().get(0);
        assertEquals(Fun.CHANNEL, notification.getChannelId());
        assertEquals(R.drawable.genlow, notification.getSmallIcon().getResId());
        assertEquals(Fun.CONTENT_URL, shadowOf(notification.contentIntent).getSavedIntent().getDataString());
        // Android 12 refuses a pending intent that names neither mutability flag.
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
        assertEquals(4, prefs.getInt("dbVersion", 0));

        // Checked today: no request.
        new Fun(activity).checkForDailyUpdate(prefs);
        settle();
        // The count is still 1, because the previous check refreshed lastChecked.
        assertEquals(1, asked.size());
    }

    @Test
    public void updateCheckPostsNothingForTheSameOlderOrNoVersionNorOffline() throws Exception {
        serve();
        Fun fun = new Fun(activity);
        // Each reply is tested against a stored 4: first an equal version, then an older one, then
        // one with no version key.
        String[] replies = {"[{\"5eo\":4}]", "[{\"5eo\":3}]", "[{}]"};
        for (int i = 0; i < replies.length; i++) {
            reply = replies[i];
            // dbVersion is reset in every round, so each reply is compared with 4 and not with
            // what an earlier round stored.
            prefs.edit().putInt("dbVersion", 4).apply();
            yesterday();
            fun.checkForDailyUpdate(prefs);
            // i + 1, because each round is expected to add exactly one request.
            awaitRequests(i + 1);
        }
        // With no active network the check must not send anything, so the count stays at 3 from
        // the three rounds.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        yesterday();
        fun.checkForDailyUpdate(prefs);
        settle();
        assertEquals(3, asked.size());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void drawerButtonsOpenTheStorePageAndTheForum() {
        // rateButton and contentButton carry the listeners set in MainActivity.onCreate.
        activity.findViewById(R.id.rateButton).performClick();
        // The store link names the app's own package.
        assertEquals("market://details?id=com.cyrilin.rpggenerator", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.contentButton).performClick();
        assertEquals(Fun.CONTENT_URL, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void storeLinksFollowTheInstallerAndToastWhenNothingOpensThem() {
        Fun fun = new Fun(activity);
        // With no installer recorded, the answer is the same as the one expected for the installer
        // set on the next line.
        assertEquals("google", fun.whichStore());
        activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), "com.android.vending");
        assertEquals("google", fun.whichStore());
        activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), "com.amazon.venezia");
        // A different installer changes the link scheme that launchMarket uses.
        fun.launchMarket();
        assertEquals("amzn://apps/android?p=com.cyrilin.rpggenerator", shadowOf(activity).getNextStartedActivity().getDataString());

        // checkActivities(true) makes startActivity throw when no activity resolves the intent, so
        // launchMarket falls back to a toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        fun.launchMarket();
        assertEquals(" Sorry, not able to open the play store!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void launchOrStoreStartsAnInstalledAppElseItsStorePage() {
        Fun fun = new Fun(activity);
        // The package is not installed yet, so its store page is expected.
        fun.launchOrStore("org.example.dice");
        assertEquals("market://details?id=org.example.dice", shadowOf(activity).getNextStartedActivity().getDataString());

        ComponentName dice = new ComponentName("org.example.dice", "org.example.dice.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registering an activity with a launcher filter is what makes the package count as
        // installed and launchable.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(dice);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(dice, launcher);
        fun.launchOrStore("org.example.dice");
        assertEquals(dice, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void installAndNetworkStateAnswer() throws Exception {
        Fun fun = new Fun(activity);
        // false while lastUpdateTime keeps the package's default value. Setting it to 1000 on the
        // next line makes the method report an update.
        assertFalse(fun.isInstallFromUpdate());
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).lastUpdateTime = 1000;
        assertTrue(fun.isInstallFromUpdate());

        assertTrue(fun.isNetworkAvailable());
        // Clearing the active network info makes isNetworkAvailable answer false.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(fun.isNetworkAvailable());
    }
}
