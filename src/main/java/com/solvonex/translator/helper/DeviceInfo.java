/*
 * Builds random ids from a 36-character alphabet of lower-case letters and digits, drawing each
 * character independently and uniformly with a new SecureRandom per call.
 */
package com.solvonex.translator.helper;

import java.security.SecureRandom;

public class DeviceInfo {
    private static final String CHARACTERS = "abcdefghijklmnopqrstuvwxyz0123456789";

    /**
     * A string of the given length made of lower-case letters and digits.
     */
    public static String generateRandomString(int length) {
        SecureRandom random = new SecureRandom();
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // nextInt(36) yields 0 to 35, and the letters come first, so 26 picks '0'.
            builder.append(CHARACTERS.charAt(random.nextInt(CHARACTERS.length())));
        }
        return builder.toString();
    }
}
