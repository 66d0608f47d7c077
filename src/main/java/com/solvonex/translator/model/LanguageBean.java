/*
 * Mutable holder for one language's seven string attributes, each with a getter and a setter.
 * Every field stays null until a parser or caller sets it.
 */
package com.solvonex.translator.model;

/**
 * One language element of the languages-en.xml asset; a single space means "not available".
 */
public class LanguageBean {
    private String display;
    private String key;
    /**
     * mshort and gshort pair with mvoice and gvoice below, and each holds its own value. A single
     * space in one of them marks that entry as missing, which differs from null, meaning never
     * set.
     */
    private String mshort;
    private String dislanguage;
    private String mvoice;
    private String gshort;
    private String gvoice;

    public String getDisplay() {
        return display;
    }

    public void setDisplay(String display) {
        this.display = display;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getMshort() {
        return mshort;
    }

    public void setMshort(String mshort) {
        this.mshort = mshort;
    }

    public String getDislanguage() {
        return dislanguage;
    }

    public void setDislanguage(String dislanguage) {
        this.dislanguage = dislanguage;
    }

    public String getMvoice() {
        return mvoice;
    }

    public void setMvoice(String mvoice) {
        this.mvoice = mvoice;
    }

    public String getGshort() {
        return gshort;
    }

    public void setGshort(String gshort) {
        this.gshort = gshort;
    }

    public String getGvoice() {
        return gvoice;
    }

    public void setGvoice(String gvoice) {
        this.gvoice = gvoice;
    }
}
