/*
 * Holds one row of the language picker: the language code, display name, optional letter title, a
 * tag choosing the row kind, and whether the row comes from history. Rows are sorted by full name
 * alone, so shorthand, tag and history do not affect their order.
 */
package com.solvonex.translator.model;

/**
 * A row of the language picker. tag: 0 letter title plus language, 1 language, 2 header.
 * Ordered by full name.
 */
public class SimpleLanguageBean implements Comparable<SimpleLanguageBean> {
    /**
     * The short language code, kept apart from the display name used for sorting.
     */
    private String shorthand;
    private String fullName;
    private String title;
    private int tag;
    private boolean history;

    public String getShorthand() {
        return shorthand;
    }

    public void setShorthand(String shorthand) {
        this.shorthand = shorthand;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getTag() {
        return tag;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    public boolean isHistory() {
        return history;
    }

    public void setHistory(boolean history) {
        this.history = history;
    }

    @Override
    public int compareTo(SimpleLanguageBean another) {
        // Both rows must have a non-null fullName, or String.compareTo throws
        // NullPointerException; the comparison is case-sensitive, so "english" sorts after "Zulu".
        return fullName.compareTo(another.fullName);
    }
}
