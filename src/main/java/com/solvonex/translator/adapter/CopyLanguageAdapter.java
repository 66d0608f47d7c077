/*
 * Supplies an AdapterView with one text row per language bean, showing the bean's full name.
 * getView inflates a row only when no row is offered for reuse, stores a holder in the row's tag,
 * and on later calls rebinds the cached text view instead of searching the layout again.
 */
package com.solvonex.translator.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solvonex.translator.R;
import com.solvonex.translator.model.SimpleLanguageBean;

import java.util.List;

public class CopyLanguageAdapter extends BaseAdapter {

    private List<SimpleLanguageBean> languages;

    private LayoutInflater inflater;

    public CopyLanguageAdapter(Context context, List<SimpleLanguageBean> languages) {
        this.languages = languages;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return languages.size();
    }

    @Override
    public Object getItem(int position) {
        return languages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it names a place in the list rather than a particular
        // bean.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.item_copy_choose_language, parent, false);
            holder = new ViewHolder();
            convertView.setTag(holder);
            holder.nameView = convertView.findViewById(R.id.tv_item_copy_choose_language);
        } else {
            // A reused row carries the holder set when it was first inflated, so this cast holds.
            holder = (ViewHolder) convertView.getTag();
        }

        holder.nameView.setText(languages.get(position).getFullName());

        return convertView;
    }

    public class ViewHolder {
        TextView nameView;

    }
}
