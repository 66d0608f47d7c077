/*
 * Carries a language pair, from and to, together with the page index the switch applies to.
 */
package com.solvonex.translator.model;

public class SwitchLanguageEvent {
    /**
     * The page the switch targets; no range is checked here.
     */
    private int page;
    private String from;
    private String to;

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }
}
