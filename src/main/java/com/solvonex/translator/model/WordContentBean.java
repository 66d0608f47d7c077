/*
 * Holds a word and its phonetic as two strings exposed only through getters; nothing in the class
 * sets them.
 */
package com.solvonex.translator.model;

/**
 * An entry of the word.json asset: the word and its phonetic.
 */
public class WordContentBean {
    private String phase;
    private String phonogram;

    public String getPhase() {
        return phase;
    }

    public String getPhonogram() {
        return phonogram;
    }
}
