/*
 * Lists translation history rows in a RecyclerView and lets each row be starred as a favorite
 * through HistoryDao. On bind, the star image comes from asking the store whether the row's input
 * and output text is already a favorite. A tap on the star asks again and then deletes or inserts
 * the item, so the store, not the item, holds the favorite state. Row taps and long presses hand
 * the item at the row's current position to listeners.
 */
package com.solvonex.translator.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bestgo.adsplugin.ads.AdAnalytics;
import com.solvonex.translator.R;
import com.solvonex.translator.data.HistoryDao;
import com.solvonex.translator.model.NotebookMarkItem;

import java.util.List;

public class HistoryAdapter extends RecyclerView.Adapter {

    private HistoryDao favoritesStore;
    private LayoutInflater inflater;
    private Context context;
    private List<NotebookMarkItem> items;

    private int mode;

    private ItemLongClickListener longClickListener;
    private ItemClickListener clickListener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((HistoryViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    public void setOnChooseTextHistoryListener(ItemLongClickListener listener) {
        this.longClickListener = listener;
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        this.clickListener = listener;
    }

    public HistoryAdapter(Context context, List<NotebookMarkItem> items, int mode) {
        inflater = LayoutInflater.from(context);
        this.mode = mode;
        this.items = items;
        this.context = context;
        // A single store instance is fetched here and shared by every bind and star tap of this
        // adapter.
        favoritesStore = HistoryDao.getInstance(context);
    }

    public HistoryViewHolder createItemHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.item_history, parent, false);
        return new HistoryViewHolder(itemView);
    }

    public void bindItem(final HistoryViewHolder holder, int position) {
        // The item is captured once so the star handler below refers to the item this row was
        // bound to. The row-tap handlers instead look the item up again by current position.
        final NotebookMarkItem item = items.get(position);

        holder.inputView.setText(item.getInput());
        holder.outputView.setText(item.getOutput());

        holder.container.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (longClickListener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    longClickListener.onItemLongClick(view, items.get(holder.getAdapterPosition()));
                }
                // Returning true consumes the long press even with no listener, so a plain click
                // does not follow it.
                return true;
            }
        });

        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    clickListener.onItemClick(view, items.get(holder.getAdapterPosition()));
                }
            }
        });

        // 0：未收藏
        // 1：已收藏
        int state = favoritesStore.hasFavoriteByText(item.getInput(), item.getOutput());
        // A state other than 0 or 1 leaves the image from the layout or from the row's earlier
        // binding.
        if (state == 0) {
            holder.collectView.setImageResource(R.drawable.icon_favriate_start);
        } else if (state == 1) {
            holder.collectView.setImageResource(R.drawable.icon_star_selected);
        }

        holder.collectView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tap is logged before the state check, so it is counted whether or not the
                // store changes.
                AdAnalytics.getInstance(context).logEvent("主界面", "历史单词收藏");
                //收藏按钮点击
                // 0：未收藏
                // 1：已收藏
                int state = favoritesStore.hasFavoriteByText(item.getInput(), item.getOutput());
                // State is read again at tap time, so a favorite added or removed elsewhere since
                // binding is toggled from its real state rather than from the icon. A value other
                // than 0 or 1 changes nothing.
                if (state == 1) {
                    holder.collectView.setImageResource(R.drawable.icon_favriate_start);
                    favoritesStore.deleteFavorite(item);
                } else if (state == 0) {
                    holder.collectView.setImageResource(R.drawable.icon_star_selected);
                    favoritesStore.insertFavorite(item);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // The list is stored as given by the constructor, so it must not be null here.
        return items.size();
    }

    class HistoryViewHolder extends RecyclerView.ViewHolder {
        View container;
        ImageView iconView;
        TextView inputView;
        TextView outputView;
        ImageView collectView;

        public HistoryViewHolder(View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.rl_item_history);
            iconView = itemView.findViewById(R.id.iv_item_history_icon);
            inputView = itemView.findViewById(R.id.tv_item_history_input);
            outputView = itemView.findViewById(R.id.tv_item_history_output);
            collectView = itemView.findViewById(R.id.iv_collection);
        }
    }

    public interface ItemLongClickListener {
        void onItemLongClick(View view, NotebookMarkItem item);
    }

    public interface ItemClickListener {
        void onItemClick(View view, NotebookMarkItem item);
    }
}
