/*
 * Lists every entry of one page of MainActivity.sources, sorted by name, with a search box that
 * filters them through RandomListAdapter. onCreateView inflates the screen, sets the guideline
 * split for the current orientation and picks the recycler layout: a single column on tablets, two
 * columns elsewhere. onViewCreated builds RandomList objects from the page's JSON arrays and
 * attaches the adapter. Row taps are handled inside the adapter.
 */
package com.cyrilin.rpggenerator.Fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.constraintlayout.widget.Guideline;
import androidx.fragment.app.Fragment;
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

public class ListFragment extends Fragment {
    String page;
    MainActivity parent;
    public LinearLayout fastLayout;
    RecyclerView recyclerView;
    Fun fun;
    public Guideline guideline;
    /**
     * Present only in layouts that include a detail pane; null otherwise, which makes the adapter
     * navigate with a fragment action instead.
     */
    View itemDetailFragmentContainer;

    public ListFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (getArguments() != null) {
            page = getArguments().getString("page");
        }
        fun = new Fun(requireContext());
        parent = (MainActivity) requireActivity();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        fastLayout = view.findViewById(R.id.fast_layout);
        inflater.inflate(R.layout.fast_recycler, fastLayout, true);
        recyclerView = fastLayout.findViewById(R.id.recycler);
        guideline = view.findViewById(R.id.guideline);


        ImageButton settings = view.findViewById(R.id.settingsButton);
        settings.setOnClickListener(v -> parent.drawer.openDrawer(Gravity.LEFT));

        itemDetailFragmentContainer = view.findViewById(R.id.item_detail_nav_container);

        // The guideline exists only in some layouts, hence the null check. It sits at 30% in
        // landscape and 40% in portrait.
        if(guideline != null) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                guideline.setGuidelinePercent(0.3f);
            } else {
                guideline.setGuidelinePercent(0.4f);
            }
        }

        recyclerView.setHasFixedSize(true);
        if (getResources().getBoolean(R.bool.isTablet)) {
            recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(requireContext(), 2));
        }
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        List<RandomList> list = new ArrayList<>();
        for (int i=0; i < parent.sources.optJSONArray(page).length(); i++){
            JSONArray inside = parent.sources.optJSONArray(page).optJSONArray(i);
            // Each entry gets the number of array elements past the first two, the strings at
            // index 0 and 1, the page and the array index i. The index is what lets a tap find the
            // same array again after sorting.
            list.add(new RandomList(inside.length()-2, inside.optString(0), page, i, inside.optString(1)));
        }
        // Sorting happens before the adapter is built, so the adapter's full-list copy is sorted
        // too, and filtered results keep name order.
        Collections.sort(list, RandomList.BY_NAMEASC);

        RandomListAdapter adapter = new RandomListAdapter(requireContext(), list, itemDetailFragmentContainer);

        SearchView searchView = view.findViewById(R.id.listSearch);
        searchView.setQueryHint("Search for " + page);
        // The keyboard shows a Done action instead of a search action.
        searchView.setImeOptions(EditorInfo.IME_ACTION_DONE);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filtering runs on every text change, so results update while typing. Returning
                // false leaves the default SearchView handling in place.
                adapter.getFilter().filter(newText);
                return false;
            }
        });
        recyclerView.setAdapter(adapter);
    }
}
