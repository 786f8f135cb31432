/*
 * Drives the phone screens end to end: the start screen's page table, a page's list screen and its
 * search, the search over all lists, the items screen with its shuffle dialog, and the settings
 * drawer. It also checks addSources and RandomList's name order. seen and timeToShowAd are static,
 * so start resets them before each launch, because otherwise they would carry over from earlier
 * tests. settle finishes work posted to the main looper or done on other threads, and the other
 * test classes reuse it. rows, click, pages and page read and drive the screens through view ids.
 */
package com.cyrilin.rpggenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.widget.SearchView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrilin.rpggenerator.Adapter.RandomListAdapter;
import com.cyrilin.rpggenerator.Model.RandomList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The phone screens, as MainActivity joins them. */
@RunWith(RobolectricTestRunner.class)
public class PhoneTest {
    MainActivity activity;

    @Before
    public void start() {
        // Statics outlive a single test in the same JVM, and the launch reads timeToShowAd when it
        // sets the banner.
        MainActivity.seen = 0;
        MainActivity.timeToShowAd = false;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
    }

    /** Runs the main looper until the filters' worker threads and the layouts are done. */
    static void settle() {
        for (int i = 0; i < 10; i++) {
            // Advances the paused main looper in 20 ms steps so that posted and delayed work runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                // The real sleep gives background threads time to finish and post their results
                // back.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The exception is rethrown unchecked, so callers need not declare it.
                throw new RuntimeException(e);
            }
        }
    }

    /** The text of view id in each row that recycler shows. */
    static List<String> rows(RecyclerView recycler, int id) {
        List<String> texts = new ArrayList<>();
        // Every position must be laid out, because findViewHolderForAdapterPosition returns null
        // for a row that is not.
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            texts.add(((TextView) recycler.findViewHolderForAdapterPosition(i).itemView.findViewById(id)).getText().toString());
        }
        return texts;
    }

    static void click(RecyclerView recycler, int position) {
        recycler.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Settling after the click lets the navigation or pane update it started finish before any
        // assertion.
        settle();
    }

    /** The page buttons of the start screen, row by row. */
    static List<TextView> pages(MainActivity activity) {
        List<TextView> buttons = new ArrayList<>();
        TableLayout table = activity.findViewById(R.id.mainTable);
        // Walks the rows top to bottom and the cells left to right, which gives the buttons in
        // reading order.
        for (int r = 0; r < table.getChildCount(); r++) {
            TableRow row = (TableRow) table.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) buttons.add((TextView) row.getChildAt(c));
        }
        return buttons;
    }

    static TextView page(MainActivity activity, String name) {
        // Needs an exact text match. Optional.get throws when no button has that name.
        return pages(activity).stream().filter(b -> b.getText().toString().equals(name)).findFirst().get();
    }

    void openList(String page, int position) {
        page(activity, page).performClick();
        settle();
        // position counts in the list screen's sorted order, not in the page's own index.
        click(activity.findViewById(R.id.recycler), position);
    }

    @Test
    public void startShowsOneBoldButtonPerPageInTwoColumns() {
        TableLayout table = activity.findViewById(R.id.mainTable);
        // Three pages in two columns give a full first row and a second row holding one button.
        assertEquals(2, ((TableRow) table.getChildAt(0)).getChildCount());
        assertEquals(1, ((TableRow) table.getChildAt(1)).getChildCount());
        List<String> names = new ArrayList<>();
        for (TextView b : pages(activity)) names.add(b.getText().toString());
        assertEquals(Arrays.asList("Encounters", "Taverns", "Treasure"), names);
        assertEquals(Typeface.BOLD, page(activity, "Treasure").getTypeface().getStyle());
    }

    @Test
    public void listScreenSortsCountsFiltersAndOpensItems() {
        page(activity, "Taverns").performClick();
        settle();
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // The rows are sorted by name, whatever their order in the page.
        assertEquals(Arrays.asList("Drinks", "Patrons", "Tavern Names"), rows(recycler, R.id.listnameID));
        assertEquals(Arrays.asList("4", "4", "5"), rows(recycler, R.id.amountID));
        // The fast scroller's popup letter.
        assertEquals("P", ((RandomListAdapter) recycler.getAdapter()).onChange(1));

        ((androidx.appcompat.widget.SearchView) activity.findViewById(R.id.listSearch)).setQuery("people", false);
        settle();
        assertEquals(Arrays.asList("Patrons"), rows(recycler, R.id.listnameID));
        // Setting seen to 5 makes this click the sixth opening.
        MainActivity.seen = 5;
        click(recycler, 0);
        // The title joins the item count and the list name.
        assertEquals("4 Patrons", ((TextView) activity.findViewById(R.id.listNameItemID)).getText().toString());
        // Phones show no ads: the sixth opening loads none and shows no banner.
        assertEquals(6, MainActivity.seen);
        assertFalse(MainActivity.interstitialAd.isReady());
        assertEquals(View.GONE, activity.findViewById(R.id.banner).getVisibility());
    }

    @Test
    public void searchAllListsMatchesBothWordsAndEmptyRestoresTheTable() {
        SearchView search = activity.findViewById(R.id.action_search);
        RecyclerView results = activity.findViewById(R.id.filterRecycler);
        // Typing into the top search hides the page table and lists matching lists from every
        // page.
        search.setQuery("treasure", false);
        settle();
        assertEquals(View.GONE, activity.findViewById(R.id.mainTable).getVisibility());
        assertEquals(Arrays.asList("Coins", "Gems", "Trinkets"), rows(results, R.id.listnameID));
        // Two words: each may match the name or the keywords, and both must match.
        search.setQuery("gold treasure", false);
        settle();
        assertEquals(Arrays.asList("Coins"), rows(results, R.id.listnameID));
        search.setQuery("gold forest", false);
        settle();
        // No list matches both words, so the result is empty.
        assertEquals(0, results.getAdapter().getItemCount());

        search.setQuery("", false);
        settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mainTable).getVisibility());
        assertEquals(View.GONE, results.getVisibility());
        // The empty query hides the results view, and its adapter goes back to holding all nine
        // lists.
        assertEquals(9, results.getAdapter().getItemCount());

        search.setQuery("gems", false);
        settle();
        // A search result opens the same items screen that a page's list does.
        click(results, 0);
        assertEquals("5 Gems", ((TextView) activity.findViewById(R.id.listNameItemID)).getText().toString());
    }

    @Test
    public void itemsScreenNumbersItemsAndShuffleCopiesOneOnce() {
        // Position 1 in Treasure's name order is Gems, which comes after Coins.
        openList("Treasure", 1);
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        assertEquals("5 Gems", ((TextView) activity.findViewById(R.id.listNameItemID)).getText().toString());
        // Items are numbered from 1, not 0.
        assertEquals(Arrays.asList("1", "2", "3", "4", "5"), rows(recycler, R.id.idID));
        assertEquals("A flawless red garnet", rows(recycler, R.id.descID).get(1));

        activity.findViewById(R.id.randomButton).performClick();
        settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String item = shadowOf(dialog).getMessage().toString();
        // indexOf gives -1 for an item not shown, which makes k 0 and fails the next line.
        // Otherwise k is the 1-based number the screen shows.
        int k = rows(recycler, R.id.descID).indexOf(item) + 1;
        assertTrue(k > 0);
        // The title is the list name, a dash and the item's number.
        assertEquals("Gems - " + k, shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals(item, clipboard());
        assertEquals("Text copied to clipboard", ShadowToast.getTextOfLatestToast());
        // Copying works only once: the neutral button is disabled afterwards and the dialog stays
        // open.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_NEUTRAL).isEnabled());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void aListWithNoItemsHidesShuffle() throws Exception {
        // Adds a list holding only two strings to the live sources. In name order it falls between
        // Patrons and Tavern Names, at position 2, and it counts 0 items.
        activity.sources.getJSONArray("Taverns").put(new JSONArray("[\"Rumours\",\"gossip\"]"));
        openList("Taverns", 2);
        assertEquals("0 Rumours", ((TextView) activity.findViewById(R.id.listNameItemID)).getText().toString());
        // INVISIBLE rather than GONE, so the button keeps its space in the layout.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.randomButton).getVisibility());
    }

    @Test
    public void longPressOnACardCopiesItsText() {
        openList("Taverns", 0);
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Position 2 is the third card in the Drinks list.
        recycler.findViewHolderForAdapterPosition(2).itemView.performLongClick();
        assertEquals("Spiced cider served hot", clipboard());
        // This toast ends with a period, unlike the one from the shuffle dialog.
        assertEquals("Text copied to clipboard.", ShadowToast.getTextOfLatestToast());
    }

    String clipboard() {
        return activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** Taps the settings button and runs the drawer's slide, which only drawing would run here. */
    void tapSettings() {
        activity.findViewById(R.id.settingsButton).performClick();
        // computeScroll steps the drawer's scroller, and settle lets looper time pass between the
        // steps.
        for (int i = 0; i < 10; i++) {
            activity.drawer.computeScroll();
            settle();
        }
    }

    @Test
    public void settingsButtonsOpenTheDrawer() {
        tapSettings();
        assertTrue(activity.drawer.isDrawerOpen(GravityCompat.START));
        // Closing without animation means the next tap starts from a closed drawer.
        activity.drawer.closeDrawer(GravityCompat.START, false);
        // Moving to a list screen checks that its own settings button opens the drawer as well.
        page(activity, "Encounters").performClick();
        settle();
        tapSettings();
        assertTrue(activity.drawer.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void sourcesMergePagesOfTheSameName() throws Exception {
        // Starting from an empty object means only the two given sources are merged.
        activity.sources = new JSONObject();
        activity.addSources(new JSONArray("[{\"acronym\":\"SRD\",\"name\":\"One\",\"Gear\":[[\"Ropes\",\"\",\"a\"]]},"
                + "{\"acronym\":\"X\",\"Gear\":[[\"Bags\",\"\",\"b\"]],\"Pets\":[[\"Cats\",\"\",\"c\"]]}]"));
        // "acronym" and "name" hold strings, not arrays, so they add nothing. Gear gets the lists
        // of both sources in source order.
        assertEquals("{\"Gear\":[[\"Ropes\",\"\",\"a\"],[\"Bags\",\"\",\"b\"]],\"Pets\":[[\"Cats\",\"\",\"c\"]]}",
                activity.sources.toString());
    }

    @Test
    public void byNameAscIgnoresCase() {
        List<RandomList> lists = new ArrayList<>(Arrays.asList(new RandomList(1, "gems", "p", 0, ""),
                new RandomList(1, "Coins", "p", 1, ""), new RandomList(1, "Drinks", "p", 2, "")));
        lists.sort(RandomList.BY_NAMEASC);
        assertEquals("Coins", lists.get(0).getName());
        assertEquals("gems", lists.get(2).getName());
    }
}
