/*
 * Reads a single value: the annotation binds the country field to the JSON key countryCode, not to
 * country.
 */
package com.solvonex.translator.model;

import com.google.gson.annotations.SerializedName;

/**
 * The ip-api.com reply. The country is the two-letter code, which is what App compares with.
 */
public class IpJson {
    @SerializedName("countryCode")
    private String country;

    public String getCountry() {
        return country;
    }
}
