/*
 * Shows a list of strings as numbered cards in a RecyclerView and copies a card's text to the
 * clipboard when the card is long-pressed. The constructor keeps the caller's list itself, so each
 * bind reads whatever that list holds at the time. The context passed in must be a MainActivity,
 * because the constructor casts it. The same context supplies the clipboard service and the toast
 * used on long press.
 */
package com.cyrilin.rpggenerator.Adapter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrilin.rpggenerator.MainActivity;
import com.cyrilin.rpggenerator.R;
import com.cyrilin.rpggenerator.Utilities.Fun;

import java.util.ArrayList;
import java.util.List;

public class RandomItemsAdapter extends RecyclerView.Adapter<RandomItemsAdapter.ViewHolder> {

    private Context context;
    private List<String> randomItems = new ArrayList<>();
    public SharedPreferences prefs;
    public Fun fun;
    private MainActivity parent;
    private final View itemDetailFragmentContainer;


    public RandomItemsAdapter(Context context, List<String> randomItems, View itemDetailFragmentContainer) {
        this.context = context;
        this.randomItems = randomItems;
        this.itemDetailFragmentContainer = itemDetailFragmentContainer;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The cast throws ClassCastException when the adapter is built from any context that is
        // not a MainActivity.
        parent = (MainActivity) context;
        fun = new Fun(context);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row, parent, false);
        return new RandomItemsAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        holder.text.setText(randomItems.get(position));
        // Row numbers are 1-based: position 0 shows "1" and position 4 shows "5".
        holder.id.setText(String.valueOf(position + 1));
    }

    @Override
    public int getItemCount() {
        return randomItems.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener {
        TextView id, text;
        CardView cardView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.cardID);
            id = itemView.findViewById(R.id.idID);
            text = itemView.findViewById(R.id.descID);
            cardView.setOnLongClickListener(this);

        }

        @Override
        public boolean onLongClick(View v) {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            // The text comes from the pressed card's own descID view rather than from randomItems,
            // so exactly what is displayed is copied.
            ClipData clip = ClipData.newPlainText("Random item", ((TextView) v.findViewById(R.id.descID)).getText().toString());
            clipboard.setPrimaryClip(clip);
            Toast.makeText(context, "Text copied to clipboard.", Toast.LENGTH_SHORT).show();

            // Returning false reports the long press as not consumed.
            return false;
        }
    }
}
