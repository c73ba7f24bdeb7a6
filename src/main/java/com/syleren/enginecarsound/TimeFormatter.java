package com.syleren.enginecarsound;

/**
 * Formats a playback time in milliseconds as "m:ss", or "h:mm:ss" from one hour up.
 */
public final class TimeFormatter {
    private TimeFormatter() { }

    public static String format(int ms) {
        int totalSeconds = Math.max(ms, 0) / 1000;
        int hours = totalSeconds / 3600;
        int minutes = totalSeconds / 60 % 60;
        int seconds = totalSeconds % 60;
        StringBuilder text = new StringBuilder();
        if (hours > 0) text.append(hours).append(':').append(minutes < 10 ? "0" : "");
        text.append(minutes).append(':').append(seconds < 10 ? "0" : "").append(seconds);
        return text.toString();
    }
}
