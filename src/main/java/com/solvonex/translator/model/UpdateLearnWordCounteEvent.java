/*
 * Carries the learned word count to whoever updates its display.
 */
package com.solvonex.translator.model;

public class UpdateLearnWordCounteEvent {
    private int wordCount;

    public int getWordCount() {
        return wordCount;
    }

    public void setWordCount(int wordCount) {
        this.wordCount = wordCount;
    }
}
