package com.github.evlavex.util;

/**
 * Short remaining-time labels for GUI lore.
 */
public final class TimeUtil {

    private TimeUtil() {}

    /**
     * Shows only the two largest units, e.g. "1d 4h", "3h 12m" or "45m"; under a minute reads
     * "0m". A time that has passed reads "Expired" even before the expiration task has run.
     */
    public static String formatExpiresIn(long expiresAt) {
        long remaining = expiresAt - System.currentTimeMillis();
        if (remaining <= 0) return "Expired";

        long totalMinutes = remaining / 60_000L;
        long days = totalMinutes / (24 * 60);
        long hours = (totalMinutes / 60) % 24;
        long minutes = totalMinutes % 60;

        if (days > 0) return days + "d " + hours + "h";
        if (hours > 0) return hours + "h " + minutes + "m";
        return minutes + "m";
    }
}
