/*
 * Shows operator and bundle rows from one fixed list, each with a name and a logo, plus an amount
 * on non-operator rows, and sends a tap to one of two listener callbacks chosen by isOperator.
 * `records` keeps the full list. `recordsFiltered` is what the list shows and counts. `filter`
 * rebuilds `recordsFiltered` from `records` by name text and by allowed types, then redraws
 * everything.
 */
package net.welvivan.topup.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import net.welvivan.topup.R;
import net.welvivan.topup.classes.Logger;
import net.welvivan.topup.models.ModelBundle;

public class topup_package_adapter extends RecyclerView.Adapter<topup_package_adapter.ViewHolder> {

    private final SetSelectListener selectListener;
    /**
     * Full source list. It is never replaced or changed here, so every filter starts again from
     * all rows.
     */
    private final ArrayList<ModelBundle> records;
    /**
     * The rows shown. Until the first filter it is the same list object as `records`; after that
     * it is a new list.
     */
    private ArrayList<ModelBundle> recordsFiltered;
    private final Context ctx;

    public topup_package_adapter(final Context ctx, @NonNull final ArrayList<ModelBundle> list, final SetSelectListener listener) {
        records=list;
        recordsFiltered = list;
        this.ctx = ctx;
        this.selectListener = listener;
    }

    @Override
    @NonNull
    public topup_package_adapter.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        View v = LayoutInflater.from(ctx).inflate(R.layout.dialog_top_up_card, parent, false);
        return new topup_package_adapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final topup_package_adapter.ViewHolder holder, final int position) {
        // Reads the holder's current adapter position rather than the bound `position` argument.
        final int itemPos = holder.getAdapterPosition();
        final ModelBundle item = recordsFiltered.get(itemPos);
        holder.listName.setText(item.getName());
        holder.listLogo.setImageDrawable(ContextCompat.getDrawable(ctx, item.getLogo()));
        // Operator rows hide the amount. Any other row must show it again, because the holder may
        // be a recycled one.
        if (item.isOperator()) holder.listAmount.setVisibility(View.GONE);
        else {
            // Recycled holders may still have the amount hidden from an operator row
            holder.listAmount.setVisibility(View.VISIBLE);
            holder.listAmount.setText(item.getAmount());
        }
        holder.listParent.setOnClickListener(null);
        // The lambda captures this binding's item, so a recycled holder reports the row it now
        // shows and not an earlier one.
        holder.listParent.setOnClickListener(view -> {
            if(item.isOperator()) {
                selectListener.onSelectOperator(item);
            }else {
                selectListener.onSelectBundle(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return recordsFiltered.size();
    }

    /**
     * The position indexes the filtered rows, not `records`.
     */
    ModelBundle getItem(int position) {
        return recordsFiltered.get(position);
    }

    public void filter(final String text, final ArrayList<Integer> types) {

        Logger.d("Filtering *" + text + "* "+types.toString() + " ---  text.isEmpty() " + text.isEmpty());

        Logger.d("records.size() " + records.size());

        Logger.d("recordsFiltered.size() " + recordsFiltered.size());

        ArrayList<ModelBundle> recordsList = new ArrayList<>();

        // Empty text keeps every row, but the type filter below still applies.
        if (text.isEmpty()) {
            recordsList.addAll(records);
            Logger.d("text is Empty -- recordsFiltered.size() " + recordsList.size());
        } else {
            // Matching is a case-insensitive substring test on the name. For example, "tu" keeps a
            // row named "Turkcell".
            String filterPattern = text.toLowerCase();

            for (ModelBundle row : records) {
                if (row.getName().toLowerCase().contains(filterPattern)) {
                    recordsList.add(row);
                }
            }
        }
        Logger.d("recordsList.size() " + recordsList.size());

        // Drops each matched row whose type is not in `types`. For example, with `types` of [1], a
        // name match of type 2 is removed. An empty `types` removes every row.
        if(recordsList.size() > 0) {
            ArrayList<ModelBundle> deleteList = new ArrayList<>();
            for(ModelBundle row : records) {
                if(!types.contains(row.getType()))  deleteList.add(row);
            }
            for(ModelBundle row: deleteList) {
                recordsList.remove(row);
            }
        }

        Logger.d("recordsFiltered.size() " + recordsList.size());
        recordsFiltered = recordsList;

        // The whole list object is replaced, so a full refresh is used instead of item-level
        // notifications.
        notifyDataSetChanged();
    }

    /**
     * Each tap calls exactly one of these, chosen by the row's isOperator flag.
     */
    public interface SetSelectListener {
        void onSelectOperator(ModelBundle operator);
        void  onSelectBundle(ModelBundle bundle);
    }

    /**
     * Looks up the four views of a dialog_top_up_card item once per holder, so binding does not
     * search the view tree again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout listParent;
        ImageView listLogo;
        TextView listName,listAmount;

        ViewHolder(View itemView) {
            super(itemView);
            listParent = itemView.findViewById(R.id.list_parent);
            listLogo = itemView.findViewById(R.id.list_logo);
            listName = itemView.findViewById(R.id.list_name);
            listAmount = itemView.findViewById(R.id.list_amount);
        }
    }
}
