/*
 * Shows saved translation pairs in a RecyclerView, each row giving input, output and a from-to
 * language label, and passes taps and long presses on a row out through listeners along with the
 * row's NotebookMarkItem. The star icon flips the item's favorite flag in memory and reports the
 * item to a separate listener, and nothing here writes to storage. The list is held by reference
 * and can be swapped with setItems. The mode given at construction decides whether the star is
 * drawn from each item's flag when a row is bound.
 */
package com.solvonex.translator.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvonex.translator.R;
import com.solvonex.translator.model.NotebookMarkItem;

import java.util.List;

public class FavoritesAdapter extends RecyclerView.Adapter {

    private LayoutInflater inflater;
    private Context context;
    private List<NotebookMarkItem> items;

    private int mode;

    private ItemLongClickListener chooseTextListener;
    private ItemClickListener itemClickListener;
    private ItemClickListener starClickListener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((FavoriteViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    public void setItems(List<NotebookMarkItem> items) {
        // Only the reference changes, so the caller must notify the adapter afterwards for rows to
        // redraw. The list must not be null, since getItemCount calls size on it.
        this.items = items;
    }

    public void setOnChooseTextHistoryListener(ItemLongClickListener listener) {
        this.chooseTextListener = listener;
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnStarClickListener(ItemClickListener listener) {
        this.starClickListener = listener;
    }

    public FavoritesAdapter(Context context, List<NotebookMarkItem> items, int mode) {
        inflater = LayoutInflater.from(context);
        this.mode = mode;
        this.items = items;
        this.context = context;
    }

    public FavoriteViewHolder createItemHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.item_favorites, parent, false);
        return new FavoriteViewHolder(itemView);
    }

    public void bindItem(final FavoriteViewHolder holder, int position) {
        holder.inputView.setText(items.get(position).getInput());
        holder.outputView.setText(items.get(position).getOutput());

        // The en_fr string is used as a format pattern, filled with the source language and then
        // the target language.
        holder.languageView.setText(String.format(context.getResources().getString(R.string.en_fr),
                items.get(position).getLanguageFrom(), items.get(position).getLanguageTo()));

        holder.container.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // The position is read when the row is pressed, not captured at bind time, so the
                // item matches the row's current place. A row being removed has no position, so
                // the press does nothing but is still consumed by returning true.
                if (chooseTextListener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    chooseTextListener.onItemLongClick(view, items.get(holder.getAdapterPosition()));
                }
                return true;
            }
        });

        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (itemClickListener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    itemClickListener.onItemClick(view, items.get(holder.getAdapterPosition()));
                }
            }
        });

        // In any other mode the star keeps whatever image the layout or the recycled row last had.
        if (mode == 1) {
            holder.iconView.setImageResource(items.get(position).isFavorite() ? R.drawable.icon_star_selected : R.drawable.icon_favriate_start);
        }

        // A tap toggles the item's favorite flag and star; the listener keeps the item, so the
        // page can delete the un-starred ones when it is left.
        holder.iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This check keeps a row that is being removed from indexing the list with -1.
                if (holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    NotebookMarkItem item = items.get(holder.getAdapterPosition());
                    item.setFavorite(!item.isFavorite());
                    // The icon is set from the new flag right away, so the row shows the change
                    // before any rebind. For example, tapping a starred item clears its flag and
                    // shows the empty star.
                    holder.iconView.setImageResource(item.isFavorite() ? R.drawable.icon_star_selected : R.drawable.icon_favriate_start);
                    if (starClickListener != null) {
                        starClickListener.onItemClick(view, item);
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // The list is stored as given by the constructor or setItems, so it must not be null here.
        return items.size();
    }

    class FavoriteViewHolder extends RecyclerView.ViewHolder {
        View container;
        ImageView iconView;
        TextView inputView;
        TextView outputView;
        TextView languageView;

        public FavoriteViewHolder(View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.rl_item_history);
            iconView = itemView.findViewById(R.id.iv_item_history_icon);
            inputView = itemView.findViewById(R.id.tv_item_history_input);
            outputView = itemView.findViewById(R.id.tv_item_history_output);
            languageView = itemView.findViewById(R.id.tv_language_switch);
        }
    }

    public interface ItemLongClickListener {
        void onItemLongClick(View view, NotebookMarkItem item);
    }

    public interface ItemClickListener {
        void onItemClick(View view, NotebookMarkItem item);
    }
}
