/*
 * Utility calls for an Android app, all bound to the Context given at construction. It reads a
 * bundled JSON asset, opens this app or another one in a store app, and prompts once when only the
 * base content set is present. It also runs a once-a-day version check that fetches a remote JSON
 * array, compares it with a stored version and posts a notification when the remote one is newer.
 * Persistent state lives in the caller's SharedPreferences under the keys downloadAsked,
 * lastChecked and dbVersion. A separate routine clicks through every RecyclerView row in turn.
 */
package com.cyrilin.rpggenerator.Utilities;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.cyrilin.rpggenerator.R;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fun {


    /**
     * Used as both the notification channel id and its visible name, so notifyUpdate and the
     * builder refer to the same channel.
     */
    public static final String CHANNEL = "othersCHANNEL";
    public static final String CHANNEL_DESC = "Main Channel for Others notifications";
    public static final String CONTENT_URL = "https://content-host.example/forum/viewtopic.php?f=3&t=18";
    /**
     * Key read from the first object of the version-check response to get the latest content
     * version.
     */
    public static final String SCHEMA = "5eo";
    public static final String SRD_FILE = "gen-srd.json";

    /**
     * Used for assets, package info, system services, dialogs and starting activities, so it must
     * stay valid while these calls run.
     */
    Context context;

    public Fun(Context context) {
        this.context = context;
    }

    /**
     * Reads the whole asset into one buffer sized by available() and decodes it as UTF-8. Returns
     * null when the asset cannot be opened or read.
     */
    public String loadSRD() {
        try {
            InputStream is = context.getAssets().open(SRD_FILE);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            return new String(buffer, StandardCharsets.UTF_8);
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Only the installer package "com.amazon.venezia" yields "amazon". A missing PackageManager,
     * no recorded installer or any other installer all yield "google".
     */
    public String whichStore () {
        PackageManager manager = context.getPackageManager();
        if (manager == null) {
            return "google";
        }
        String installer = manager.getInstallerPackageName(context.getPackageName());
        if (installer == null) {
            return "google";
        }
        if ("com.amazon.venezia".equals(installer)) {
            return "amazon";
        } else {
            return "google";
        }
    }

    public void launchMarket() {
        String store = whichStore();
        String market_uri = "market://details?id=";
        if (store.equals("amazon")) {
            market_uri = "amzn://apps/android?p=";
        }
        Uri uri = Uri.parse(market_uri + context.getPackageName());
        Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            context.startActivity(myAppLinkToMarket);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, " Sorry, not able to open the play store!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Starts the named app if the system has a launch intent for it. Otherwise it opens that
     * package's market details page.
     */
    public void launchOrStore (String packageName) {
        Intent i = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (i!=null) {
            context.startActivity(i);
        } else {
            Uri uri = Uri.parse("market://details?id=" + packageName);
            Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
            try {
                context.startActivity(myAppLinkToMarket);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, " Sorry, not able to open the play store!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The prompt appears only when the list holds exactly one object whose acronym equals "srd",
     * ignoring case, and only if it was never asked before.
     */
    public void warnDownload(SharedPreferences prefs, JSONArray  data) {
        if (data == null) {
            return;
        }
        if ((data.length() == 1) && (data.optJSONObject(0).optString("acronym").equalsIgnoreCase("srd"))) {
            if (!prefs.getBoolean("downloadAsked", false)) {
                // The flag is saved before the dialog shows, so closing it with Later or by
                // cancelling still counts as asked.
                prefs.edit().putBoolean("downloadAsked", true).apply();
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("Looks like you only have the SRD available, would you like to download some custom content from our forum?")
                        .setPositiveButton("Take me there!", (dialog, id) -> {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(CONTENT_URL));
                            context.startActivity(intent);
                        })
                        .setNeutralButton("Later", null);
                builder.setCancelable(true);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }

    /**
     * True only when there is an active network and it reports itself connected.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Differing first-install and last-update times mean the app has been updated since it was
     * installed. If the app's own package cannot be found, the result is false.
     */
    public boolean isInstallFromUpdate() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime !=
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * On API 26 and above a notification channel must exist before posting. This creates it each
     * time, and older versions skip the step.
     */
    public void notifyUpdate() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL, CHANNEL,
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(CHANNEL_DESC);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
        // A fixed id means a later update notification replaces an earlier one instead of
        // stacking.
        int notificationId = 0;
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(CONTENT_URL));
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.genlow)
                .setContentTitle("Updated content available!")
                .setContentText("Click here to go to the sources page.")
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * Worked example: with lastChecked at 1,000 ms and the clock at 86,401,000 ms the gap equals
     * one day, so the result is true.
     */
    public boolean shouldCheckForDailyUpdate(SharedPreferences prefs) {
        long currentTime = System.currentTimeMillis();
        long lastChecked = prefs.getLong("lastChecked", 0);
        if (lastChecked == 0) {
            lastChecked = System.currentTimeMillis();
            prefs.edit().putLong("lastChecked", lastChecked).apply();
        }
        // The first call only stores the current time and so returns false, meaning the first
        // check happens a full day after the first run.
        return (currentTime - lastChecked) >= DateUtils.DAY_IN_MILLIS;
    }

    /**
     * Runs only when a day has passed and a network is up. The request is asynchronous, so the
     * handlers run after this method returns.
     */
    public void checkForDailyUpdate(SharedPreferences prefs) {
        if (shouldCheckForDailyUpdate(prefs) && isNetworkAvailable()) {
            RequestQueue queue = Volley.newRequestQueue(context);
            JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, "http://content-host.example/version_check.json", null,
                    response -> {
                        // One request per queue: stopping it ends its dispatcher threads.
                        queue.stop();
                        if (response != null) {
                            try {
                                // Parses the response again from its text into a fresh array
                                // before reading the first object.
                                JSONArray array = new JSONArray(response.toString());
                                if (array.length() != 0) {
                                    JSONObject versionObject = array.optJSONObject(0);
                                    int dbVersion = prefs.getInt("dbVersion", 0);
                                    // A missing key gives 1, and 1 is treated as no version at
                                    // all. For example, a stored dbVersion of 2 with a remote
                                    // value of 3 notifies and stores 3. The same remote value the
                                    // next day then does nothing.
                                    int latestVersion = versionObject.optInt(SCHEMA, 1);
                                    if (latestVersion != 1 &&  dbVersion < latestVersion) {
                                        // Do notification
                                        notifyUpdate();
                                        prefs.edit().putInt("dbVersion", latestVersion).apply();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, error -> {
                        Log.d("TAGP", error.toString());
                        queue.stop();
                    });
            queue.add(jsonArrayRequest);
            // The time is saved as soon as the request is queued, not when it succeeds. A failed
            // or erroring request therefore still waits a full day before the next try.
            prefs.edit().putLong("lastChecked", System.currentTimeMillis()).apply();
        }
    }

    /**
     * The position is kept in a one-element array so the anonymous Runnable can change it between
     * passes. The Handler is tied to the calling thread's looper.
     */
    public void testAllEntries(RecyclerView recyclerView, boolean isPhone) {
        final int[] pos = {0};
        Handler handler = new Handler();

        // The loop only runs on non-phone layouts. Each pass clicks the current item, scrolls to
        // the next one and reschedules itself 50 ms later, until the last item has been clicked.
        // A pass that finds the item not yet laid out tries it again on the next one.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                if (!isPhone && pos[0] < recyclerView.getAdapter().getItemCount()) {
                    RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(pos[0]);
                    if (holder != null) {
                        holder.itemView.performClick();
                        pos[0]++;
                        // Scrolling to the next position asks the view to lay out that row, so a
                        // later pass can find its holder.
                        recyclerView.scrollToPosition(pos[0]);
                    }
                    handler.postDelayed(this, 50);
                }
            }
        });
    }


}
