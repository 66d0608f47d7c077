package com.solvonex.translator.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvonex.translator.R;
import com.solvonex.translator.model.SimpleLanguageBean;

import java.util.List;

/**
 * Adapter for the language picker. Each row's look depends on its getTag() value, and the row whose
 * full name matches selectedLanguage is highlighted.
 */
public class ChooseLanguageAdapter extends RecyclerView.Adapter {

    private LayoutInflater inflater;
    private Context context;
    private List<SimpleLanguageBean> languages;
    private int type;
    private String selectedLanguage;
    private Context resContext;

    private LanguageChooseListener clickListener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    public void setOnClickChooseListener(LanguageChooseListener listener) {
        this.clickListener = listener;
    }

    /**
     * selectedLanguage is the full name of the current language. bindItem calls equals on it, so it
     * must not be null.
     */
    public ChooseLanguageAdapter(Context context, List<SimpleLanguageBean> languages, int type, String selectedLanguage) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.languages = languages;
        this.type = type;
        this.selectedLanguage = selectedLanguage;
        this.resContext = context;
    }

    public ViewHolder createItemHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.item_choose_language, parent, false);
        return new ViewHolder(itemView);
    }

    public void bindItem(final ViewHolder holder, int position) {
        Log.e("Adapter", "benn = " + languages.get(position).toString());
        // getTag() 0 shows a header title plus a language row, 1 shows the language row only, and 2
        // shows the header only. Any other value leaves the recycled holder's views as they were.
        if (languages.get(position).getTag() == 0) {
            holder.tipView.setText(languages.get(position).getTitle());
            holder.tipView.setVisibility(View.VISIBLE);

            holder.nameView.setText(languages.get(position).getFullName());
            holder.container.setVisibility(View.VISIBLE);
        } else if (languages.get(position).getTag() == 1) {
            holder.tipView.setVisibility(View.GONE);

            holder.nameView.setText(languages.get(position).getFullName());
            holder.container.setVisibility(View.VISIBLE);
        } else if (languages.get(position).getTag() == 2) {
            holder.tipView.setText(languages.get(position).getTitle());
            holder.tipView.setVisibility(View.VISIBLE);

            holder.container.setVisibility(View.GONE);
        }

        // History entries are never marked as selected, so a language listed both under history
        // and in the full list is highlighted only once.
        if (selectedLanguage.equals(languages.get(position).getFullName())
                && !languages.get(position).isHistory()) {
            holder.selectedIcon.setVisibility(View.VISIBLE);
            holder.container.setBackgroundDrawable(resContext.getResources().getDrawable(R.drawable.recycler_item_selector_deep));
        } else {
            // Both branches reset the background and the icon because holders are recycled.
            // Otherwise a previously highlighted row would keep its highlight.
            holder.container.setBackgroundDrawable(resContext.getResources().getDrawable(R.drawable.recycler_item_selector));
            holder.selectedIcon.setVisibility(View.INVISIBLE);
        }

        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    // The position is read at click time, so the chosen bean matches the row's
                    // current place even after the list has changed. A row being removed has
                    // no position (-1), and a tap on it chooses nothing.
                    clickListener.onLanguageChosen(languages.get(holder.getAdapterPosition()));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return languages != null ? languages.size() : 0;
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tipView;
        TextView nameView;
        ImageView selectedIcon;
        LinearLayout container;

        public ViewHolder(View itemView) {
            super(itemView);

            tipView = itemView.findViewById(R.id.tv_item_language_tip);
            nameView = itemView.findViewById(R.id.tv_item_language);
            selectedIcon = itemView.findViewById(R.id.iv_selected_language);
            container = itemView.findViewById(R.id.ll_item_language);
        }
    }

    public interface LanguageChooseListener {
        void onLanguageChosen(SimpleLanguageBean language);
    }
}
