/*
 * Provides independent static checks for a caller to combine; none depends on another's result or
 * on any stored state.
 */
package com.solvonex.translator.helper;

import android.text.TextUtils;
import android.util.Patterns;

/**
 * Checks on copied text before it is offered for translation.
 */
public class TextCheckUtils {
    /**
     * The longest text offered for quick translation.
     */
    private static final int MAX_LENGTH = 5000;

    /**
     * True for empty text and for text without a single letter, such as "123" or "!?".
     */
    public static boolean isInvalidContent(String content) {
        // isEmpty treats null as empty, so null counts as invalid.
        if (TextUtils.isEmpty(content)) {
            return true;
        }
        for (int i = 0; i < content.length(); i++) {
            // Letters of any script count, so "123abc" stops at index 3 and returns false.
            if (Character.isLetter(content.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * True for a web address, an email address or a phone number, which are not translated.
     */
    public static boolean isIgnoredFormat(String content) {
        return isUrl(content) || isEmail(content) || isPhone(content);
    }

    public static boolean isOverLength(String content) {
        // Counts UTF-16 chars, so a length of 5000 passes and 5001 is over.
        return content.length() > MAX_LENGTH;
    }

    public static boolean isUrl(String content) {
        // matches requires the whole text to fit the pattern, so a sentence that merely contains
        // an address is not ignored.
        return Patterns.WEB_URL.matcher(content).matches();
    }

    public static boolean isEmail(String content) {
        return Patterns.EMAIL_ADDRESS.matcher(content).matches();
    }

    public static boolean isPhone(String content) {
        return Patterns.PHONE.matcher(content).matches();
    }
}
