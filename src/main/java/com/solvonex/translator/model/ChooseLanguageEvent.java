/*
 * Bundles a chosen SimpleLanguageBean with the page and list position it came from; each value is
 * set separately and stays 0, 0 or null until set.
 */
package com.solvonex.translator.model;

public class ChooseLanguageEvent {
    private int page;
    private int position;
    private SimpleLanguageBean bean;

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public SimpleLanguageBean getBean() {
        return bean;
    }

    public void setBean(SimpleLanguageBean bean) {
        this.bean = bean;
    }
}
