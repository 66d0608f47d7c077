/*
 * Carries one boolean telling listeners whether scrolling is on or off.
 */
package com.solvonex.translator.model;

public class ScrollStatusEvent {
    private boolean scroll;

    public boolean isScroll() {
        return scroll;
    }

    public void setScroll(boolean scroll) {
        this.scroll = scroll;
    }
}
