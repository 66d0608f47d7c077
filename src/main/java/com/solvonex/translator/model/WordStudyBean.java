/*
 * Pairs a word with a numeric id and a count in one record.
 */
package com.solvonex.translator.model;

public class WordStudyBean {
    private int id;
    /**
     * Holds whatever count the caller sets; no bounds are enforced here.
     */
    private int count;
    private String word;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getWord() {
        return word;
    }

    public void setWord(String word) {
        this.word = word;
    }
}
