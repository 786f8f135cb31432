/*
 * Covers the large-screen layout, where a page's lists and the chosen list's items share the
 * screen, split at a guideline. It also covers the interstitial and banner ads, the rating prompt
 * and Fun.testAllEntries. seen, timeToShowAd and bought are static and are reset before each
 * launch. Several tests set seen directly so that a single click lands on the opening where an ad
 * or the prompt is due. openPage refreshes lists every time a page is shown.
 */
package com.cyrilin.rpggenerator;

import static com.cyrilin.rpggenerator.PhoneTest.click;
import static com.cyrilin.rpggenerator.PhoneTest.page;
import static com.cyrilin.rpggenerator.PhoneTest.pages;
import static com.cyrilin.rpggenerator.PhoneTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.SearchView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrilin.rpggenerator.Utilities.Fun;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The tablet screens: the detail pane, ads, the review prompt and testAllEntries. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp")
public class TabletTest {
    MainActivity activity;
    RecyclerView lists;

    @Before
    public void start() {
        MainActivity.seen = 0;
        MainActivity.timeToShowAd = false;
        MainActivity.bought = false;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
    }

    void openPage(String name) {
        page(activity, name).performClick();
        settle();
        // Refreshed after each page opens, so lists is the recycler currently on screen.
        lists = activity.findViewById(R.id.recycler);
    }

    String pane() {
        // Reads the title inside the detail pane, not a title elsewhere on the screen.
        return ((TextView) activity.findViewById(R.id.item_detail_nav_container).findViewById(R.id.listNameItemID)).getText().toString();
    }

    float guideline() {
        // The guideline's position as a fraction of the layout, which the tests expect to be 0.4
        // in portrait and 0.3 in landscape.
        return ((ConstraintLayout.LayoutParams) activity.findViewById(R.id.guideline).getLayoutParams()).guidePercent;
    }

    @Test
    public void listsOpenInThePaneBesideThem() {
        assertEquals(0.4f, guideline(), 0f);
        // One column.
        assertEquals(1, ((TableRow) pages(activity).get(1).getParent()).getChildCount());
        SearchView search = activity.findViewById(R.id.action_search);
        search.setQuery("gems", false);
        settle();
        click(activity.findViewById(R.id.filterRecycler), 0);
        // A search result opens in the pane beside the table instead of replacing the screen.
        assertEquals("5 Gems", pane());

        search.setQuery("", false);
        settle();
        openPage("Taverns");
        assertEquals(0.4f, guideline(), 0f);
        // Opening a page leaves the pane empty, and shuffle stays hidden until a list is chosen.
        assertEquals("", pane());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.randomButton).getVisibility());
        click(lists, 2);
        assertEquals("5 Tavern Names", pane());
        // The same recycler is still shown, because only the pane changed.
        assertSame(lists, activity.findViewById(R.id.recycler));
        assertNotNull(activity.findViewById(R.id.listSearch));
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void landscapeSplitsAtThirtyPercent() {
        assertEquals(0.3f, guideline(), 0f);
        openPage("Treasure");
        assertEquals(0.3f, guideline(), 0f);
    }

    @Test
    public void fromTheSixthOpeningTheInterstitialIsLoadedThenShownAndTheBannerAppears() {
        openPage("Taverns");
        // From 4, this click brings seen to 5, which is not yet the opening where an ad is due.
        MainActivity.seen = 4;
        click(lists, 0);
        assertFalse(MainActivity.timeToShowAd);
        assertEquals(View.GONE, activity.findViewById(R.id.banner).getVisibility());

        click(lists, 1);
        // Not ready: loaded, and seen stepped back so that the next opening tries again.
        assertEquals(5, MainActivity.seen);
        assertTrue(MainActivity.interstitialAd.isReady());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.banner).getVisibility());
        // The seventh click finds the ad ready and shows it, and seen now rises to 6.
        click(lists, 2);
        assertEquals(6, MainActivity.seen);
        assertFalse(MainActivity.interstitialAd.isReady());
    }

    @Test
    public void boughtShowsNoAds() {
        // With bought set, the sixth opening neither loads an ad nor shows the banner.
        MainActivity.bought = true;
        openPage("Taverns");
        MainActivity.seen = 5;
        click(lists, 0);
        assertFalse(MainActivity.interstitialAd.isReady());
        // An ad loaded by hand is still ready after the next opening, so bought also stops it from
        // being shown.
        MainActivity.interstitialAd.loadAd();
        click(lists, 1);
        assertTrue(MainActivity.interstitialAd.isReady());
        assertEquals(View.GONE, activity.findViewById(R.id.banner).getVisibility());
    }

    @Test
    public void theFifteenthOpeningAsksForARatingOnce() {
        // Keeps the download prompt from launch, so the test can later tell whether any new dialog
        // appeared.
        Dialog download = ShadowDialog.getLatestDialog();
        openPage("Taverns");
        MainActivity.seen = 13;
        // A ready ad keeps this opening from stepping seen back, so seen rises from 13 to 14 with
        // no prompt.
        MainActivity.interstitialAd.loadAd();
        click(lists, 0);
        assertSame(download, ShadowDialog.getLatestDialog());
        MainActivity.interstitialAd.loadAd();
        // The fifteenth opening, seen going from 14 to 15, shows the rating prompt.
        click(lists, 1);
        Dialog review = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) review.findViewById(android.R.id.message)).getText().toString().contains("rate"));
        assertTrue(activity.rateAsked);
        review.dismiss();

        // A new launch reads rateAsked back from the preferences that launchReview saved.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.rateAsked);
        openPage("Taverns");
        // This is the fifteenth opening again, but rateAsked stops a second prompt.
        MainActivity.seen = 14;
        MainActivity.interstitialAd.loadAd();
        click(lists, 0);
        assertSame(review, ShadowDialog.getLatestDialog());
    }

    @Test
    public void testAllEntriesOpensEachEntryInTurn() {
        openPage("Taverns");
        List<String> opened = new ArrayList<>();
        // Records each destination's pos argument in the pane's nav controller, together with seen
        // at that moment.
        Navigation.findNavController(activity.findViewById(R.id.item_detail_nav_container))
                .addOnDestinationChangedListener((controller, destination, arguments) -> {
                    if (arguments != null) opened.add(arguments.getInt("pos") + " " + MainActivity.seen);
                });
        // Runs through the rows of lists in their shown order, and each opening adds one to seen.
        new Fun(activity).testAllEntries(lists, false);
        // The run ends after the last entry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Drinks, Patrons, Tavern Names: their indexes in the page, by name.
        assertEquals(Arrays.asList("1 1", "2 2", "0 3"), opened);
    }
}
