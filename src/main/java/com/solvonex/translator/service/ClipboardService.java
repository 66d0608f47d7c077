/*
 * Watches the clipboard from onCreate until onDestroy. When copy-to-translate is on and the copied
 * text passes the TextCheckUtils filters, it shows the floating translate ball or pulls it back
 * from the screen edge, the same logic as BackService's clipboard listener.
 */
package com.solvonex.translator.service;

import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.solvonex.translator.FirebaseTracker;
import com.solvonex.translator.helper.AppPrefs;
import com.solvonex.translator.helper.TextCheckUtils;
import com.solvonex.translator.view.FloatTranslateBall;

public class ClipboardService extends Service {
    private static final String logTag = "ClipboardService";

    private ClipboardManager clipboardManager;
    private FloatTranslateBall floatingWindow;


    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboardManager.addPrimaryClipChangedListener(clipChangeListener);
        // Set just after the listener is registered; the listener dereferences it on each clip
        // change.
        floatingWindow = FloatTranslateBall.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Reads no intent action and uses Service's default return value.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (clipboardManager != null) {
            clipboardManager.removePrimaryClipChangedListener(clipChangeListener);
        }
    }

    private ClipboardManager.OnPrimaryClipChangedListener clipChangeListener = new ClipboardManager.OnPrimaryClipChangedListener() {
        @Override
        public void onPrimaryClipChanged() {

            // Logs a copy event for every clip change. Only the first item is coerced to text and
            // trimmed, and all three filters must pass before the ball is touched.
            if (clipboardManager.hasPrimaryClip()) {
                ClipData clip = clipboardManager.getPrimaryClip();
                FirebaseTracker.getInstance(ClipboardService.this).logEvent("复制翻译", "长按文字点击复制");
                if (clip.getItemCount() > 0 && AppPrefs.isCopyToTranslate()) {
                    ClipData.Item item = clip.getItemAt(0);

                    CharSequence text = item.coerceToText(ClipboardService.this);
                    if (text == null) {
                        return;
                    }
                    String content = text.toString().trim();
                    if (!TextCheckUtils.isInvalidContent(content)
                            && !TextCheckUtils.isIgnoredFormat(content)
                            && !TextCheckUtils.isOverLength(content)) {
                        if (floatingWindow.isShowing()) {
                            floatingWindow.restoreFromEdge();
                        } else {
                            floatingWindow.show();
                        }
                    }
                }
            }
        }
    };

}
