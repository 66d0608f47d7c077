/*
 * Carries one text value, words, exposed through a getter only.
 */
package com.solvonex.translator.model;

public class CopyWordsEvent {
    private String words;

    public String getWords() {
        return words;
    }
}
