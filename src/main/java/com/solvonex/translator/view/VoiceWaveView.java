/*
 * Plain View with the two standard constructors and no drawing of its own, so it shows only its
 * background and the size its layout gives it.
 */
package com.solvonex.translator.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Space for the voice wave in the voice dialogs; callers only show and hide it.
 */
public class VoiceWaveView extends View {

    public VoiceWaveView(Context context) {
        super(context);
    }

    public VoiceWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
