/*
 * Event carrying a single theme color index, read through getIndex.
 */
package com.solvonex.translator.model;

public class ThemeColorChangeEvent {
    private int index;

    public int getIndex() {
        return index;
    }
}
