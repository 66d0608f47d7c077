/*
 * Pins the checks TextCheckUtils makes before translating. isInvalidContent is true for text with
 * no letter in any script. isIgnoredFormat is true only when the whole input is a web address, an
 * e-mail address or a phone number. isOverLength is true beyond 5000 characters.
 */
package com.solvonex.translator.helper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TextCheckUtilsTest {

    @Test
    public void textWithoutALetterIsNotWorthTranslating() {
        assertTrue(TextCheckUtils.isInvalidContent(""));
        // Digits, punctuation and symbols alone are invalid, while one Latin letter or Chinese
        // characters make the text valid.
        assertTrue(TextCheckUtils.isInvalidContent("12:30, 45%!"));
        assertFalse(TextCheckUtils.isInvalidContent("1 apple"));
        assertFalse(TextCheckUtils.isInvalidContent("苹果"));
    }

    @Test
    public void webEmailAndPhoneTextIsIgnoredButPlainTextIsNot() {
        assertTrue(TextCheckUtils.isIgnoredFormat("https://www.example.com/page?id=1"));
        assertTrue(TextCheckUtils.isIgnoredFormat("www.example.com"));
        assertTrue(TextCheckUtils.isIgnoredFormat("friend@example.com"));
        assertTrue(TextCheckUtils.isIgnoredFormat("+1 (555) 123-4567"));
        assertFalse(TextCheckUtils.isIgnoredFormat("good morning"));
        // A web address inside a sentence does not make the whole text ignored.
        assertFalse(TextCheckUtils.isIgnoredFormat("see www.example.com for the menu"));
        assertFalse(TextCheckUtils.isIgnoredFormat("call me"));
    }

    @Test
    public void textLongerThanFiveThousandCharactersIsOverLength() {
        StringBuilder text = new StringBuilder();
        // The loop stops at exactly 5000 characters, which is still allowed; one more, 5001, is
        // over.
        while (text.length() < 5000) {
            text.append('a');
        }
        assertFalse(TextCheckUtils.isOverLength(text.toString()));
        assertTrue(TextCheckUtils.isOverLength(text.append('a').toString()));
    }
}
