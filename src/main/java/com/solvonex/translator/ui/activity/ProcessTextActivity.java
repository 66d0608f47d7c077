/*
 * Receives text from the system's text selection menu, puts it on the clipboard as plain text,
 * brings up the floating translate ball and then closes. Both the first launch and a later intent
 * to a running instance go through handleProcessText. If no text arrives, the activity stays open
 * until it is touched.
 */
package com.solvonex.translator.ui.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MotionEvent;

import com.solvonex.translator.FirebaseTracker;
import com.solvonex.translator.view.FloatTranslateBall;

public class ProcessTextActivity extends AppCompatActivity {
    private FloatTranslateBall floatMenu;
    private ClipboardManager clipboardManager;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        floatMenu = FloatTranslateBall.getInstance(this);
        clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        handleProcessText(getIntent());
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleProcessText(intent);
    }

    private void handleProcessText(Intent intent) {
        CharSequence charSequence = intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT);
        boolean readOnly = getIntent().getBooleanExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, false);
        // Empty or missing text skips everything, including finish.
        if(!TextUtils.isEmpty(charSequence)) {
            FirebaseTracker.getInstance(ProcessTextActivity.this).logEvent("复制文字后系统弹出菜单，点击Language Translator","点击成功");
            if(floatMenu.isShowing()) {
                floatMenu.restoreFromEdge();
            } else {
                floatMenu.show();
            }
            ClipData clipData = ClipData.newPlainText("", charSequence);
            // The selected text replaces whatever clip was on the clipboard before.
            clipboardManager.setPrimaryClip(clipData);
            if(floatMenu.isShowing()) {
                floatMenu.restoreFromEdge();
            } else {
                floatMenu.show();
            }
            finish();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch that reaches the activity closes it, which is how a screen left open by empty
        // text goes away.
        finish();
        return super.onTouchEvent(event);
    }
}
