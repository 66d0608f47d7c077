/*
 * Holds one bubble of a voice conversation: the language pair, the spoken source and its
 * translation, and where the bubble is placed. Only displayLocation tells apart the left, right
 * and ad rows, so an ad row can leave the text fields null.
 */
package com.solvonex.translator.model;

/**
 * A voice translation bubble. displayLocation: 0 left, 1 right, 2 ad.
 */
public class VoiceHistoryBean {
    private String fromLanguage;
    private String toLanguage;
    private String source;
    private String result;
    /**
     * No range is checked here; values other than 0, 1 or 2 are passed through unchanged.
     */
    private int displayLocation;

    public String getFromLanguage() {
        return fromLanguage;
    }

    public void setFromLanguage(String fromLanguage) {
        this.fromLanguage = fromLanguage;
    }

    public String getToLanguage() {
        return toLanguage;
    }

    public void setToLanguage(String toLanguage) {
        this.toLanguage = toLanguage;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public int getDisplayLocation() {
        return displayLocation;
    }

    public void setDisplayLocation(int displayLocation) {
        this.displayLocation = displayLocation;
    }
}
