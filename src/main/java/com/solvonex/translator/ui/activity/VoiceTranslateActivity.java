/*
 * Sets up the voice translation screen: inflates its layout, keeps its wave view, translate button
 * and tip text, and registers itself as the button's click listener, with onClick telling clicks
 * apart by view id.
 */
package com.solvonex.translator.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvonex.translator.R;
import com.solvonex.translator.view.VoiceWaveView;

public class VoiceTranslateActivity extends Activity implements View.OnClickListener {

    private VoiceWaveView voiceWaveView;
    private ImageView translateButton;
    private TextView tipView;
    //当前状态
    private int stateIdle = 0;
    private int stateRecording = 1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_translate);
        // findViewById is generic here, so no casts are needed.
        translateButton = findViewById(R.id.iv_voice_translate_button);
        translateButton.setOnClickListener(this);
        voiceWaveView = findViewById(R.id.view_voice_wave);
        translateButton.setOnClickListener(this);
        tipView = findViewById(R.id.tv_dialog_voice_tip);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_voice_translate_button:
                break;
        }
    }
}
