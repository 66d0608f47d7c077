/*
 * Shows NotebookMarkItem rows with input and output text and routes clicks out as positions, not
 * items. Each holder takes the listener the adapter held when the holder was created, so
 * setItemClickListener must run before the RecyclerView creates rows, and rows created earlier
 * keep the old listener. A tap on the row goes to onItemClick, and a tap on the star, copy or
 * share icon goes to onActionClick with that icon view. The caller must tell the icons apart and
 * look the item up by position.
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
import com.solvonex.translator.analytics.ItemActionListener;
import com.solvonex.translator.model.NotebookMarkItem;

import java.util.ArrayList;

public class NotebookMarkItemAdapter extends RecyclerView.Adapter {

    private LayoutInflater inflater;
    private ArrayList<NotebookMarkItem> items;
    private ItemActionListener itemClickListener;

    public NotebookMarkItemAdapter(Context context, ArrayList<NotebookMarkItem> items) {
        inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ItemViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    public ItemViewHolder createItemHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.love_item_layout, parent, false);
        // The listener is passed in here rather than read at click time, which is why it must be
        // set first.
        return new ItemViewHolder(itemView, itemClickListener);
    }

    public void bindItem(final ItemViewHolder holder, int position) {
        NotebookMarkItem item = items.get(position);

        holder.inputView.setText(item.getInput());
        holder.outputView.setText(item.getOutput());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setItemClickListener(ItemActionListener listener) {
        this.itemClickListener = listener;
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView inputView;
        TextView outputView;

        ImageView starView;
        ImageView copyView;
        ImageView shareView;

        ItemActionListener clickListener;

        public ItemViewHolder(View view, ItemActionListener listener) {
            super(view);

            inputView = view.findViewById(R.id.text_view_input);
            outputView = view.findViewById(R.id.text_view_output);

            starView = view.findViewById(R.id.image_view_mark_star);
            copyView = view.findViewById(R.id.image_view_copy);
            shareView = view.findViewById(R.id.image_view_share);

            this.clickListener = listener;

            // The holder handles taps on the whole row itself. The icon handlers below are set on
            // child views and take their taps instead.
            view.setOnClickListener(this);

            starView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The icon handlers call the listener given to the constructor without a null
                    // check, so that listener must be non-null by the time an icon is tapped.
                    listener.onActionClick(starView, getLayoutPosition());
                }
            });

            copyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onActionClick(copyView, getLayoutPosition());
                }
            });

            shareView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onActionClick(shareView, getLayoutPosition());
                }
            });
        }


        @Override
        public void onClick(View view) {
            if(clickListener != null) {
                // getLayoutPosition gives the position as currently drawn, which can briefly
                // differ from the adapter's position right after a list change.
                clickListener.onItemClick(view, getLayoutPosition());
            }
        }
    }
}
