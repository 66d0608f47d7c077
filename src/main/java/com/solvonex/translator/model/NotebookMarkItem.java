/*
 * Mutable record of one translation, with getters and setters for each part: source and target
 * languages, input and output text, a time stamp, an id and a favorite flag.
 */
package com.solvonex.translator.model;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java serialization computes one from the class shape; adding
 * or removing a field makes items serialized earlier unreadable.
 */
public class NotebookMarkItem implements Serializable {
    private int id;
    /**
     * time is a long, and favorite stays false until it is set.
     */
    private long time;
    private String languageFrom;
    private String languageTo;
    private String input;
    private String output;
    private boolean favorite;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getLanguageFrom() {
        return languageFrom;
    }

    public void setLanguageFrom(String languageFrom) {
        this.languageFrom = languageFrom;
    }

    public String getLanguageTo() {
        return languageTo;
    }

    public void setLanguageTo(String languageTo) {
        this.languageTo = languageTo;
    }

    public String getInput() {
        return input;
    }

    public void setInput(String input) {
        this.input = input;
    }

    public String getOutput() {
        return output;
    }

    public void setOutput(String output) {
        this.output = output;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }
}
