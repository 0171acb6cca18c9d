package com.talnodex.tv;

import java.util.Locale;

/**
 * Maps a reading level letter to an approximate grade label for display.
 */
final class ReadingLevel {
    private ReadingLevel() {
    }

    /** @return the grade label, or null for an unknown/unmapped level. */
    static String gradeFor(String level) {
        if (level == null) {
            return null;
        }
        // Trimmed and upper-cased with the root locale, so " aa " matches "AA" whatever the device
        // locale.
        String l = level.trim().toUpperCase(Locale.ROOT);
        if (l.equals("AA")) {
            return "K";
        }
        // Two-character levels are checked before the single-letter rule, which would reject them;
        // superscript digits count too.
        if (l.equals("Z1") || l.equals("Z2") || l.equals("Z\u00b9") || l.equals("Z\u00b2")) {
            return "5+";
        }
        if (l.length() != 1) {
            return null;
        }
        char c = l.charAt(0);
        if (c < 'A' || c > 'Z') {
            return null;
        }
        if (c <= 'C') {
            return "K";
        }
        if (c <= 'J') {
            return "1";
        }
        if (c <= 'P') {
            return "2";
        }
        if (c <= 'T') {
            return "3";
        }
        if (c <= 'W') {
            return "4";
        }
        return "5";
    }
}
