/*
 * Shows text in a short toast; call it on a thread with a Looper.
 */
package com.solvonex.translator.helper;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
