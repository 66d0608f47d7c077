/*
 * Holds one extract string; this class offers only a getter for it.
 */
package com.solvonex.translator.model;

/**
 * A page of Wiktionary's extracts query; extract is HTML.
 */
public class DictionaryBean {
    private String extract;

    public String getExtract() {
        return extract;
    }
}
