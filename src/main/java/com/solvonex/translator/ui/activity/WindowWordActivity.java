/*
 * Shows a popup card with a word and its translation, built from JSON in the launching intent, and
 * routes the card's three taps. onCreate parses the message first and finishes before inflating
 * anything when parsing yields null, so the click handlers can rely on message being set. Close
 * logs the tap, may log a full-screen ad entry, and finishes the card. Translate and favorite both
 * go through openInMain and differ only in the action type and the source tag they pass.
 * openInMain posts the word on the event bus, starts MainActivity, and then finishes the card.
 */
package com.solvonex.translator.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.solvonex.translator.FirebaseTracker;
import com.solvonex.translator.R;
import com.solvonex.translator.helper.AdHelper;
import com.solvonex.translator.model.PushMessageBean;

import org.greenrobot.eventbus.EventBus;

/**
 * Word card popup. Extra "message" is a PushMessageBean as JSON ("null" when no word could be
 * loaded, which closes the card at once); extra "full_ad_condition" is all_full, condition_full
 * or no_full. Translate and favorite open the word in the main screen.
 */
public class WindowWordActivity extends Activity implements View.OnClickListener {

    private PushMessageBean message;
    private String fullAdCondition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Gson returns null for the literal JSON null, and also for a missing or empty extra,
        // which is the case tested next.
        message = new Gson().fromJson(intent.getStringExtra("message"), PushMessageBean.class);
        if (message == null) {
            finish();
            return;
        }
        // Null when the extra is absent; the close branch compares against constants first, so
        // null simply means no ad event is logged.
        fullAdCondition = intent.getStringExtra("full_ad_condition");
        setContentView(R.layout.activity_window_word);
        ((TextView) findViewById(R.id.tv_window_word_ori)).setText(message.getWords_ori());
        ((TextView) findViewById(R.id.tv_window_word_trans)).setText(message.getWords_trans());
        findViewById(R.id.iv_window_word_close).setOnClickListener(this);
        findViewById(R.id.tv_window_word_translate).setOnClickListener(this);
        findViewById(R.id.tv_window_word_favorite).setOnClickListener(this);
        FirebaseTracker.getInstance(this).logEvent("单词弹窗", "展示");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_window_word_close:
                FirebaseTracker.getInstance(this).logEvent("单词弹窗", "关闭");
                // The callers start this card only once a full ad is loaded for all_full and
                // condition_full; the ad belongs to closing the card.
                if ("all_full".equals(fullAdCondition)
                        || ("condition_full".equals(fullAdCondition) && AdHelper.isFullAdAllowed(this))) {
                    // With condition_full, whether this is logged also depends on
                    // AdHelper.isFullAdAllowed at the moment of closing; the card finishes either
                    // way.
                    AdHelper.logAdEvent(this, "进入全屏");
                }
                finish();
                break;
            case R.id.tv_window_word_translate:
                FirebaseTracker.getInstance(this).logEvent("单词弹窗", "翻译");
                openInMain("need_translate", "out_window_word_translate");
                break;
            case R.id.tv_window_word_favorite:
                FirebaseTracker.getInstance(this).logEvent("单词弹窗", "收藏");
                openInMain("need_translate_add_favorite", "out_window_word_favorite");
                break;
        }
    }

    /**
     * Hands the word to the text page (sticky, so it also arrives on a cold start) and opens the
     * main screen. A server message also carries its channel and id, so the click is reported.
     */
    private void openInMain(String wordAction, String source) {
        // A fresh bean carries only the original word and the action type, so the translation,
        // channel and id of the incoming message stay out of the posted event.
        PushMessageBean translateBean = new PushMessageBean();
        translateBean.setWords_ori(message.getWords_ori());
        translateBean.setType(wordAction);
        // EventBus keeps one sticky event per class, so this replaces any earlier sticky
        // PushMessageBean.
        EventBus.getDefault().postSticky(translateBean);
        Intent intent = new Intent(this, MainActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("source", source);
        // The channel and id are added together, and only when a channel name is present;
        // message_id must then be a decimal integer string, or parseInt throws
        // NumberFormatException before MainActivity is started.
        if (!TextUtils.isEmpty(message.getChannelName())) {
            bundle.putString("channel_name", message.getChannelName());
            bundle.putInt("message_id", Integer.parseInt(message.getMessage_id()));
        }
        intent.putExtras(bundle);
        // NEW_TASK lets the popup start the main screen in a task of its own; CLEAR_TOP removes
        // any activities above an existing MainActivity in that task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        // Finishing after the start removes the card, so leaving the main screen does not bring
        // the card back.
        finish();
    }
}
