/*
 * Shows a voice translation history in a RecyclerView as left rows, right rows and ad rows. Each
 * VoiceHistoryBean's display location picks the row type in getItemViewType, createItemHolder
 * inflates the matching layout, and onBindViewHolder fills the row according to the holder's
 * class. Text rows show a one-letter badge taken from a language name, plus the source and result
 * text, and their play button passes the bean to a listener. Ad rows ask AdHelper to place a
 * banner in their container.
 */
package com.solvonex.translator.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.solvonex.translator.R;
import com.solvonex.translator.helper.AdHelper;
import com.solvonex.translator.model.VoiceHistoryBean;

import java.util.List;

/**
 * The adapter is declared with the generic ViewHolder type so that onBindViewHolder can dispatch
 * on the holder's runtime class.
 */
public class VoiceHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private LayoutInflater inflater;
    private List<VoiceHistoryBean> items;
    private Context context;

    public void setOnPlayClickListener(OnPlayClickListener listener) {
        this.playClickListener = listener;
    }

    public VoiceHistoryAdapter(Context context, List<VoiceHistoryBean> items) {
        inflater = LayoutInflater.from(context);
        this.items = items;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Left rows badge the source language and right rows badge the target language, each as
        // its first character upper-cased, so "english" gives "E". An empty language name makes
        // substring throw.
        if(holder instanceof LeftViewHolder) {
            ((LeftViewHolder) holder).flagView.setText(items.get(position).getFromLanguage().substring(0,1).toUpperCase());
            ((LeftViewHolder) holder).topView.setText(items.get(position).getSource());
            ((LeftViewHolder) holder).bottomView.setText(items.get(position).getResult());

            ((LeftViewHolder) holder).playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The bean is looked up at click time by the holder's current adapter position
                    // rather than by the position it was bound at.
                    if(playClickListener != null) {
                        playClickListener.onPlayClick(((LeftViewHolder) holder).playButton, items.get(holder.getAdapterPosition()));
                    }
                }
            });
        } else if(holder instanceof RightViewHolder) {
            ((RightViewHolder) holder).flagView.setText(items.get(position).getToLanguage().substring(0,1).toUpperCase());
            ((RightViewHolder) holder).topView.setText(items.get(position).getSource());
            ((RightViewHolder) holder).bottomView.setText(items.get(position).getResult());

            ((RightViewHolder) holder).playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(playClickListener != null) {
                        playClickListener.onPlayClick(((RightViewHolder) holder).playButton, items.get(holder.getAdapterPosition()));
                    }
                }
            });
        } else if(holder instanceof AdViewHolder) {
            // Ad rows are filled on every bind, including each time a recycled ad holder is bound
            // again.
            AdHelper.showBannerIn(context, 3, ((AdViewHolder) holder).adContainer, null, "获取native广告", false);
        }
    }

    @Override
    public int getItemViewType(int position) {
        int type = items.get(position).getDisplayLocation();

        // Location 0 maps to the left layout, 1 to the right layout and 2 to an ad. Any other
        // value falls back to 0, so createItemHolder only ever receives these three types.
        if(type == 0) {
            return 0;
        } else if (type == 1) {
            return 1;
        } else if (type == 2) {
            return 2;
        }

        return 0;
    }

    private RecyclerView.ViewHolder createItemHolder(ViewGroup parent, int viewType) {
        // The holder stays null only for a type outside 0 to 2, which getItemViewType never
        // returns.
        RecyclerView.ViewHolder holder = null;
        View itemView = null;
        switch (viewType) {
            case 0:
                // left
                itemView = inflater.inflate(R.layout.item_left_voice_translate, parent, false);
                holder = new LeftViewHolder(itemView);
                break;

            case 1:
                // right
                itemView = inflater.inflate(R.layout.item_right_voice_translate, parent, false);
                holder = new RightViewHolder(itemView);
                break;

            case 2:
                // ad
                itemView = inflater.inflate(R.layout.item_voice_add_ads, parent, false);
                holder = new AdViewHolder(itemView);
                break;
        }

        return holder;
    }

    @Override
    public int getItemCount() {
        // The list is held by reference, so its owner must notify the adapter after changing it.
        return items.size();
    }

    public class LeftViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        TextView flagView;
        TextView topView;
        TextView bottomView;
        ImageButton playButton;

        public LeftViewHolder(View itemView) {
            super(itemView);

            rootView = itemView;
            flagView = itemView.findViewById(R.id.tv_item_left_voice_translate_flag);
            topView = itemView.findViewById(R.id.tv_item_left_voice_translate_top);
            bottomView = itemView.findViewById(R.id.tv_item_left_voice_translate_below);
            playButton = itemView.findViewById(R.id.ib_item_left_voice_translate_play);
        }
    }

    public class RightViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        TextView flagView;
        TextView topView;
        TextView bottomView;
        ImageButton playButton;

        public RightViewHolder(View itemView) {
            super(itemView);

            rootView = itemView;
            flagView = itemView.findViewById(R.id.tv_item_right_voice_translate_flag);
            topView = itemView.findViewById(R.id.tv_item_right_voice_translate_top);
            bottomView = itemView.findViewById(R.id.tv_item_right_voice_translate_below);
            playButton = itemView.findViewById(R.id.ib_item_right_voice_translate_play);
        }
    }

    class AdViewHolder extends RecyclerView.ViewHolder {
        FrameLayout adContainer;

        public AdViewHolder(View itemView) {
            super(itemView);

            // Only the container is looked up here; the ad content is added into it when the row
            // is bound.
            adContainer = itemView.findViewById(R.id.fl_item_voice_add_ads);
        }
    }

    public interface OnPlayClickListener {
        void onPlayClick(ImageButton view, VoiceHistoryBean item);
    }

    /**
     * The listener is null until setOnPlayClickListener is called. The play handlers check it on
     * each tap, so a listener set later still takes effect for rows that are already bound.
     */
    private OnPlayClickListener playClickListener;
}
