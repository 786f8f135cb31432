/*
 * Displays RandomList entries, each as an item count and a name, narrows them with a text filter
 * over name and keywords, and supplies the fast scroller's popup letter. The constructor keeps the
 * caller's list as the live display list and takes a separate copy as the full set. Filtering
 * always starts from that copy and then rewrites the live list in place. Tapping a row bumps
 * MainActivity's static view counter, may show an interstitial or a review prompt on tablets, and
 * then navigates to the details destination with the entry's pos and source.
 */
package com.cyrilin.rpggenerator.Adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrilin.rpggenerator.MainActivity;
import com.cyrilin.rpggenerator.Model.RandomList;
import com.cyrilin.rpggenerator.R;
import com.cyrilin.rpggenerator.Utilities.Fun;
import com.qtalk.recyclerviewfastscroller.RecyclerViewFastScroller;

import java.util.ArrayList;
import java.util.List;

public class RandomListAdapter extends RecyclerView.Adapter<RandomListAdapter.ViewHolder> implements Filterable, RecyclerViewFastScroller.OnPopupTextUpdate {
    private Context context;
    private List<RandomList> randomLists = new ArrayList<>();
    /**
     * Snapshot of the entries as they were at construction. Because publishResults clears and
     * refills randomLists, this copy is the only complete set left to filter against.
     */
    private final List<RandomList> listFull;
    public SharedPreferences prefs;
    public Fun fun;
    private MainActivity parent;
    private final View itemDetailFragmentContainer;


    public RandomListAdapter(Context context, List<RandomList> randomLists, View itemDetailFragmentContainer) {
        this.context = context;
        this.randomLists = randomLists;
        this.itemDetailFragmentContainer = itemDetailFragmentContainer;
        listFull = new ArrayList<>(randomLists);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        parent = (MainActivity) context;
        fun = new Fun(context);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        final RandomList currentList = randomLists.get(position);
        holder.amount.setText(String.valueOf(currentList.getAmount()));
        holder.name.setText(currentList.getName());
    }

    @Override
    public int getItemCount() {
        return randomLists.size();
    }

    @Override
    public Filter getFilter() {return listFilter;}

    private final Filter listFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            List<RandomList> filteredList = new ArrayList<>();

            // A null or empty query restores every entry from listFull.
            if (constraint == null || constraint.length() == 0) {
                filteredList.addAll(listFull);
            } else {
                // Trimming happens after lowercasing, so a query of only spaces becomes "". That
                // goes to the single-word branch, and "" is contained in every string, so all
                // entries match.
                String filterPattern = constraint.toString().toLowerCase().trim();
                if(filterPattern.contains(" ")){
                    // The query is split at the first space only: "red dragon lair" gives "red"
                    // and "dragon lair", and the second part is matched as one phrase. With two
                    // spaces, "red  dragon" gives "red" and " dragon", leading space included.
                    String[] words = filterPattern.split(" ", 2);
                    String one = words[0];
                    String two = words[1];
                    for (RandomList l : listFull) {
                        // Each word may match either the name or the keywords on its own, but both
                        // words must match somewhere for the entry to be kept.
                        if ((l.getName().toLowerCase().contains(one) || l.getKeywords().toLowerCase().contains(one)) && (l.getName().toLowerCase().contains(two) || l.getKeywords().toLowerCase().contains(two))) {
                            filteredList.add(l);
                        }
                    }
                }else{
                    for (RandomList l : listFull) {
                        if (l.getName().toLowerCase().contains(filterPattern) || l.getKeywords().toLowerCase().contains(filterPattern)) {
                            filteredList.add(l);
                        }
                    }
                }
            }

            FilterResults results = new FilterResults();
            results.values = filteredList;

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // This clears and refills the list object that the fragment passed in, so that list
            // itself ends up holding the filtered result.
            randomLists.clear();
            randomLists.addAll((List) results.values);
            notifyDataSetChanged();
        }
    };

    @Override
    public CharSequence onChange(int position) {
        // The popup shows the uppercased first letter of the name. This needs a non-empty name,
        // because substring(0, 1) throws on "".
        return randomLists.get(position).getName().substring(0, 1).toUpperCase();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView amount, name;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            amount = itemView.findViewById(R.id.amountID);
            name = itemView.findViewById(R.id.listnameID);
        }

        @Override
        public void onClick(View v) {
            // The counter is static on MainActivity, so taps from every adapter instance add to
            // the same count.
            MainActivity.seen++;

            Bundle bundle = new Bundle();
            bundle.putInt("pos", (randomLists.get(getAbsoluteAdapterPosition()).getPos()));
            bundle.putString("page", (randomLists.get(getAbsoluteAdapterPosition()).getSource()));
            // Once six taps are reached, timeToShowAd is set on every device, but only tablets go
            // on to show or load an ad. When the ad is not ready, seen is decremented so the next
            // tap retries: at 6 and not ready it drops to 5, and the next tap brings it back to 6.
            if (MainActivity.seen >= 6) {
                MainActivity.timeToShowAd = true;
                if(context.getResources().getBoolean(R.bool.isTablet)) {

                    if (MainActivity.interstitialAd.isReady()) {
                        if (!MainActivity.bought) {
                            MainActivity.interstitialAd.showAd();
                        }
                    } else {
                        if (fun.isNetworkAvailable()) {
                            if (!MainActivity.bought) {
                                MainActivity.interstitialAd.loadAd();
                            }
                        }
                        MainActivity.seen--;
                    }
                }
            }
            if(context.getResources().getBoolean(R.bool.isTablet)) {
                parent.setBannerVisibility();

                // The review prompt fires only when the count is exactly 15 and rateAsked is still
                // false. On tablets an unready ad holds the count back by one for each failed
                // attempt.
                if (MainActivity.seen == 15) {
                    if (!parent.rateAsked) {
                        parent.launchReview();
                    }
                }
            }

            // When a detail container exists, as in the two-pane layout, navigation goes straight
            // to the details destination. Otherwise the action depends on MainActivity.searching,
            // which PagesFragment sets. This matters because the same adapter serves both the
            // pages search and the list screen, and each needs its own navigation action.
            if (itemDetailFragmentContainer != null) {
                Navigation.findNavController(itemDetailFragmentContainer)
                        .navigate(R.id.details_fragment, bundle);
            } else if(MainActivity.searching){
                Navigation.findNavController(itemView).navigate(R.id.action_pages_fragment_to_details_fragment, bundle);
            } else{
                Navigation.findNavController(itemView).navigate(R.id.action_list_fragment_to_details_fragment, bundle);
            }
        }
    }
}
