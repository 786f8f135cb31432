package com.cyrilin.rpggenerator;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.cyrilin.rpggenerator.Utilities.Fun;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ads.InterstitialAd;

/**
 * Hosts the navigation graph and the drawer. It merges the lists of every source into sources, by
 * page name, before the start screen reads them.
 */
public class MainActivity extends AppCompatActivity {
    public static int seen;
    public static boolean timeToShowAd, bought, searching;
    public static InterstitialAd interstitialAd;
    public JSONObject sources = new JSONObject();
    public DrawerLayout drawer;
    public boolean rateAsked;
    SharedPreferences prefs;
    Fun fun;
    View banner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fun = new Fun(this);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        JSONArray data = null;
        try {
            data = new JSONArray(fun.loadSRD());
            addSources(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Set after sources is filled: the start fragment reads it.
        setContentView(R.layout.activity_main);
        drawer = findViewById(R.id.drawer);
        banner = findViewById(R.id.banner);
        findViewById(R.id.rateButton).setOnClickListener(v -> fun.launchMarket());
        findViewById(R.id.contentButton).setOnClickListener(v ->
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Fun.CONTENT_URL))));

        fun.warnDownload(prefs, data);
        fun.checkForDailyUpdate(prefs);
        rateAsked = prefs.getBoolean("rateAsked", false);
        interstitialAd = new InterstitialAd();
        setBannerVisibility();
    }

    /**
     * Appends each page's lists of every source to sources under the page's name, so that pages
     * of the same name merge. Keys whose value is not an array, such as "name", are no pages.
     */
    public void addSources(JSONArray data) throws JSONException {
        for (int i = 0; i < data.length(); i++) {
            JSONObject source = data.getJSONObject(i);
            for (Iterator<String> keys = source.keys(); keys.hasNext(); ) {
                String page = keys.next();
                JSONArray lists = source.optJSONArray(page);
                for (int j = 0; lists != null && j < lists.length(); j++) {
                    sources.append(page, lists.get(j));
                }
            }
        }
    }

    public void setBannerVisibility() {
        banner.setVisibility(timeToShowAd && !bought ? View.VISIBLE : View.GONE);
    }

    public void launchReview() {
        rateAsked = true;
        prefs.edit().putBoolean("rateAsked", true).apply();
        new AlertDialog.Builder(this)
                .setMessage("Enjoying the app? Would you like to rate it?")
                .setPositiveButton("Rate", (dialog, id) -> fun.launchMarket())
                .setNegativeButton("No, thanks", null)
                .show();
    }
}
