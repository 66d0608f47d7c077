/*
 * Creates a dialog whose whole content is a progress bar, in the theme the caller passes.
 */
package com.solvonex.translator.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ProgressBar;

/**
 * Short "loading" dialog shown before a full-screen ad: a spinning progress bar and nothing else.
 */
public class AdLoadingDialog extends Dialog {

    public AdLoadingDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses and outside taps cannot dismiss it, so whoever shows it must also dismiss
        // it.
        setCancelable(false);
        setContentView(new ProgressBar(getContext()));
    }
}
