/*
 * Carries one int, enterType, which stays 0 until setEnterType is called.
 */
package com.solvonex.translator.model;

public class OpenStudyWordEvent {
    private int enterType;

    public int getEnterType() {
        return enterType;
    }

    public void setEnterType(int enterType) {
        this.enterType = enterType;
    }
}
