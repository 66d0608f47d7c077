/*
 * Marks a text-page reset request with a single boolean flag.
 */
package com.solvonex.translator.model;

public class ResetTextPageEvent {
    private boolean reset;

    public boolean isReset() {
        return reset;
    }

    public void setReset(boolean reset) {
        this.reset = reset;
    }
}
