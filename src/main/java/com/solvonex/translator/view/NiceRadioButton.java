/*
 * Subclasses RadioButton with only its two standard constructors and no added behavior.
 */
package com.solvonex.translator.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

/**
 * Tab button of the main page's bottom bar.
 */
public class NiceRadioButton extends RadioButton {

    public NiceRadioButton(Context context) {
        super(context);
    }

    /**
     * The constructor layout inflation calls when the button is declared in XML.
     */
    public NiceRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
