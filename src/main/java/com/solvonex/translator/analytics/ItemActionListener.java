package com.solvonex.translator.analytics;

import android.view.View;

/**
 * Clicks on a list row and on the action icons inside it, with the row position.
 */
public interface ItemActionListener {
    void onActionClick(View view, int position);

    void onItemClick(View view, int position);
}
