/*
 * Builds the start screen: a table of buttons, one for each top-level key of MainActivity.sources,
 * plus a search across every list of every page. onViewCreated collects the page names into pages
 * and every entry into one sorted list for a RandomListAdapter. It then lays the buttons out two
 * per row, or one per row on tablets. Typing a query hides the table, shows the filtered recycler
 * and sets MainActivity.searching, which RandomListAdapter reads to choose its navigation action;
 * clearing the query undoes all three. Tapping a page button navigates to the list screen with
 * that page name.
 */
package com.cyrilin.rpggenerator.Fragments;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SearchView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrilin.rpggenerator.Adapter.RandomListAdapter;
import com.cyrilin.rpggenerator.MainActivity;
import com.cyrilin.rpggenerator.Model.RandomList;
import com.cyrilin.rpggenerator.R;
import com.cyrilin.rpggenerator.Utilities.Fun;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

public class PagesFragment extends Fragment {
    public List<String> pages = new ArrayList<>();
    public TableLayout mainTable;
    public Guideline guideline;
    Fun fun;
    public SharedPreferences prefs;
    MainActivity parent;

    public PagesFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fun = new Fun(requireContext());
        prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());

        return inflater.inflate(R.layout.fragment_pages, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        parent = (MainActivity) requireActivity();
        guideline = view.findViewById(R.id.guideline);

        // Reset each time the view is created, so coming back to this screen starts out of search
        // mode, matching the hidden filter recycler.
        MainActivity.searching = false;


        View itemDetailFragmentContainer = view.findViewById(R.id.item_detail_nav_container);


        if (guideline != null) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                guideline.setGuidelinePercent(0.3f);
            } else {
                guideline.setGuidelinePercent(0.4f);
            }
        }

        ImageButton settings = view.findViewById(R.id.settingsButton);
        settings.setOnClickListener(v -> parent.drawer.openDrawer(Gravity.LEFT));
        RecyclerView filterRecycler = view.findViewById(R.id.filterRecycler);
        SearchView searchView = view.findViewById(R.id.action_search);

        // The filter recycler stays hidden until the query is non-empty.
        filterRecycler.setVisibility(View.GONE);

        filterRecycler.setHasFixedSize(true);
        if (getResources().getBoolean(R.bool.isTablet)) {
            filterRecycler.setLayoutManager(new LinearLayoutManager(requireContext()));
        } else {
            filterRecycler.setLayoutManager(new GridLayoutManager(requireContext(), 2));
        }

        List<RandomList> list = new ArrayList<>();
        // Cleared because the pages field outlives the view; a second onViewCreated on the same
        // instance would otherwise add every name twice.
        pages.clear();
        // names() is null when sources has no keys. In that case the list stays empty, no buttons
        // are made and one empty row is still added to the table.
        if (parent.sources.names() != null) {

            for (int i = 0; i < parent.sources.names().length(); i++) {
                String page = parent.sources.names().optString(i);
                pages.add(page);

                for(int j=0; j < parent.sources.optJSONArray(page).length(); j++){
                    JSONArray inside = parent.sources.optJSONArray(page).optJSONArray(j);
                    list.add(new RandomList(inside.length()-2, inside.optString(0), page, j, inside.optString(1)));
                }
            }
        }
        Collections.sort(list, RandomList.BY_NAMEASC);

        RandomListAdapter adapter = new RandomListAdapter(requireContext(), list, itemDetailFragmentContainer);

        filterRecycler.setAdapter(adapter);

        // mainTable is assigned further down. The listener only runs on later text changes, by
        // which time it is set.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Only an exactly empty query restores the table; a query of spaces keeps search
                // mode, while the adapter's filter trims it and matches everything.
                if(newText.equals("")){
                    mainTable.setVisibility(View.VISIBLE);
                    filterRecycler.setVisibility(View.GONE);
                    MainActivity.searching= false;
                }else{
                    mainTable.setVisibility(View.GONE);
                    filterRecycler.setVisibility(View.VISIBLE);
                    MainActivity.searching= true;
                }
                adapter.getFilter().filter(newText);
                return false;
            }
        });





        mainTable = view.findViewById(R.id.mainTable);
        float scale = getResources().getDisplayMetrics().density;

        // Width and height are given in dp and converted with the display density: at density 2.0,
        // 161 dp becomes 322 px. The margins just below are raw pixels and are not scaled.
        TableRow.LayoutParams rowlp = new TableRow.LayoutParams((int) (161f * scale), (int) (100f * scale), 0f);
        rowlp.setMargins(32, 16, 32, 16);
        double numcols = 2;
        ArrayList<TableRow> rows = new ArrayList<>();
        if (getResources().getBoolean(R.bool.isTablet)) numcols = 1;
        //Create rows
        for (int i = 0; i < Math.floor((double) pages.size() / numcols) + 1; i++) {
            TableLayout.LayoutParams lp;
            TableRow tr = new TableRow(requireContext());
            lp = new TableLayout.LayoutParams(
                    TableLayout.LayoutParams.MATCH_PARENT,
                    TableLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(16, 16, 16, 32);

            tr.setLayoutParams(lp);
            tr.setGravity(Gravity.CENTER);
            tr.setWeightSum(1);
            rows.add(tr);
        }

        for (int i = 0; i < pages.size(); i++) {
            TextView button;
            button = new TextView(requireContext());

            button.setLayoutParams(rowlp);
            button.setText(pages.get(i));
            button.setGravity(Gravity.CENTER);

            button.setBackground(getResources().getDrawable(R.drawable.button_selector));

            button.setPadding(8,8,8,8);
            button.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
            button.setTextSize(26f);
            Typeface face = ResourcesCompat.getFont(requireContext(), R.font.eaves);
            button.setTypeface(face, Typeface.BOLD);

            button.setTextColor(getResources().getColor(R.color.colorPrimary));

            button.setMaxWidth((int) (160*scale));
            button.setTag(i);
            button.setOnClickListener(v -> {
                Bundle bundle = new Bundle();
                // The button text is the sources key itself, so it is passed unchanged as the
                // "page" argument that ListFragment looks up.
                bundle.putString("page", ((TextView) v).getText().toString());
                Navigation.findNavController(v).navigate(R.id.action_pages_fragment_to_list_fragment, bundle);
            });

            // Picks the row by integer division: with 2 columns, i = 3 lands in row 1 and i = 4 in
            // row 2.
            int numTR = (int) Math.floor(i / numcols);
            rows.get(numTR).addView(button);
        }

        // Rows are added only after all buttons are placed, so every row, including a trailing
        // empty one, ends up in the table.
        for (TableRow row : rows) {
            mainTable.addView(row);
        }

    }

}
