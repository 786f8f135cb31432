/*
 * Shows the items of one list, read from MainActivity.sources with the "page" and "pos" arguments,
 * and lets the user draw one item at random in a dialog. A list entry is a JSON array whose index
 * 0 holds the name and whose entries from index 2 onward are the items. The header shows the item
 * count followed by the name. The shuffle listener and the adapter both use views found in
 * onCreateView, so they are wired up in onViewCreated.
 */
package com.cyrilin.rpggenerator.Fragments;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrilin.rpggenerator.Adapter.RandomItemsAdapter;
import com.cyrilin.rpggenerator.MainActivity;
import com.cyrilin.rpggenerator.R;
import com.cyrilin.rpggenerator.Utilities.Fun;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;

public class ItemsFragment extends Fragment {
    private TextView listName;
    public ImageButton shuffle;
    public RecyclerView recyclerView;
    public LinearLayout fastLayout;
    public RandomItemsAdapter adapter;
    public List<String> itemList;
    /**
     * Stays 0, and page stays null, when the fragment has no arguments.
     */
    int pos;
    String page;
    public MainActivity parent;
    Fun fun;
    View itemDetailFragmentContainer;

    public ItemsFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            pos = getArguments().getInt("pos");
            page = getArguments().getString("page");
        }
        fun = new Fun(requireContext());
        // requireActivity throws if the fragment is not attached, and the cast requires the host
        // to be a MainActivity.
        parent = (MainActivity) requireActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_items, container, false);

        listName = view.findViewById(R.id.listNameItemID);
        shuffle = view.findViewById(R.id.randomButton);
        fastLayout = view.findViewById(R.id.fast_layout);
        // Inflates the fast-scroll recycler layout into fastLayout, so the RecyclerView has to be
        // looked up inside fastLayout rather than in view.
        inflater.inflate(R.layout.fast_recycler, fastLayout, true);
        recyclerView = fastLayout.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));

        itemDetailFragmentContainer = view.findViewById(R.id.item_detail_nav_container);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        shuffle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Random rand = new Random();
                // nextInt needs a non-empty itemList; the button is hidden while it is empty.
                int randomNumber = rand.nextInt(itemList.size());
                String text = itemList.get(randomNumber);

                AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
                // The title drops the count prefix from the header and appends the 1-based index.
                // For example, "12 Dragons" with randomNumber 3 gives "Dragons - 4". If the header
                // had no space, indexOf returns -1 and substring(0) keeps the whole text.
                builder.setTitle(listName.getText().toString().substring(listName.getText().toString().indexOf(" ") + 1) + " - " + (randomNumber + 1));
                builder.setMessage(text);
                builder.setPositiveButton("Close", null);
                // A null listener here would dismiss the dialog; the real copy handler replaces it
                // once the dialog is shown.
                builder.setNeutralButton("Copy to clipboard", null);
                View.OnClickListener copy = dialogButton -> {
                    ClipboardManager clipboard = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Random item", text);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(requireContext(), "Text copied to clipboard", Toast.LENGTH_SHORT).show();
                    // Disabling the button stops the same item from being copied again while the
                    // dialog stays open.
                    dialogButton.setEnabled(false);
                };
                final AlertDialog dialog = builder.create();
                // Set the listener after showing so the neutral button does not dismiss the dialog
                dialog.setOnShowListener(dialogInterface -> {
                    Button button = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                    button.setOnClickListener(copy);
                });
                dialog.show();
            }
        });

        // The shuffle listener reads the itemList field at click time, so the list filled below is
        // the one it sees, even though it is assigned after the listener.
        itemList = new ArrayList<>();
        if (parent.sources.optJSONArray(page) != null) {
            try {
                JSONArray items = parent.sources.optJSONArray(page).optJSONArray(pos);
                // Index 1 is skipped and not counted: an array of 7 entries gives a count of 5,
                // then the name, as in "5 Goblins".
                String list = items.length() - 2 + " " + items.optString(0);
                listName.setText(list);
                for (int i = 2; i < items.length(); i++) {
                    itemList.add(items.getString(i));
                }
            } catch (JSONException e) {
                // On failure, items read so far stay and shuffle is shown if there are any.
                e.printStackTrace();
            }
            shuffle.setVisibility(itemList.isEmpty() ? View.INVISIBLE : View.VISIBLE);

        } else {

            shuffle.setVisibility(View.INVISIBLE);
        }
        // The adapter receives this same itemList object, so the recycler and shuffle always draw
        // from one list.
        adapter = new RandomItemsAdapter(requireContext(), itemList, itemDetailFragmentContainer);
        recyclerView.setAdapter(adapter);
    }
}
