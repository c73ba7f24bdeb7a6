package com.syleren.enginecarsound;

/** Reads colours written as "#RRGGBB" (opaque) or "#AARRGGBB". */
public final class ColorParser {

    private ColorParser() {
    }

    /** The ARGB value; IllegalArgumentException when text is no such colour. */
    public static int parse(String text) {
        if (text != null && text.startsWith("#") && (text.length() == 7 || text.length() == 9)) {
            try {
                long value = Long.parseLong(text.substring(1), 16);
                if (text.length() == 7) value |= 0xFF000000L;
                return (int) value;
            } catch (NumberFormatException e) {
                // not hex digits: rejected below
            }
        }
        throw new IllegalArgumentException("Unknown color: " + text);
    }
}
