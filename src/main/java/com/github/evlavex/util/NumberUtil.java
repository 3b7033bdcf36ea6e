/*
 * Parses player-typed numbers that may contain commas and a k, m or b suffix, with
 * parseCompactDouble doing the work for the range-checking wrappers. Those wrappers return -1
 * instead of throwing when input is bad, which callers treat as invalid.
 */
package com.github.evlavex.util;

/**
 * Safe numeric parsing and validation helpers for user-facing inputs.
 */
public final class NumberUtil {

    private NumberUtil() {}

    public static double parsePositiveDouble(String input) {
        // -1 is the invalid result; zero and negatives are rejected too.
        if (input == null || input.isEmpty()) return -1;
        try {
            double value = parseCompactDouble(input);
            if (Double.isNaN(value) || Double.isInfinite(value) || value <= 0) return -1;
            return value;
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    public static double parseNonNegativeDouble(String input) {
        // Unlike parsePositiveDouble, zero is accepted here.
        if (input == null || input.isEmpty()) return -1;
        try {
            double value = parseCompactDouble(input);
            if (Double.isNaN(value) || Double.isInfinite(value) || value < 0) return -1;
            return value;
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    public static int parsePositiveInt(String input) {
        if (input == null || input.isEmpty()) return -1;
        try {
            double parsed = parseCompactDouble(input);
            // Values above the int range are rejected before the cast.
            if (parsed > Integer.MAX_VALUE) return -1;
            // A fractional result is rejected, e.g. "1.5" fails while "2.5k" gives 2500.
            if (parsed % 1 != 0) return -1;

            int value = (int) parsed;
            return value > 0 ? value : -1;
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    public static double parseCompactDouble(String input) {
        if (input == null) throw new NumberFormatException("null");

        // Commas are stripped, e.g. "1,500" becomes "1500".
        String normalized = input.trim().replace(",", "");
        if (normalized.isEmpty()) throw new NumberFormatException("empty");

        double multiplier = 1.0;
        // The suffix is checked in lower case, so "K" and "k" both multiply by 1000.
        char suffix = Character.toLowerCase(normalized.charAt(normalized.length() - 1));
        if (suffix == 'k' || suffix == 'm' || suffix == 'b') {
            multiplier = switch (suffix) {
                case 'k' -> 1_000D;
                case 'm' -> 1_000_000D;
                case 'b' -> 1_000_000_000D;
                default -> 1D;
            };
            // The space between number and suffix is trimmed, e.g. "1 m" parses "1" and multiplies
            // by one million.
            normalized = normalized.substring(0, normalized.length() - 1).trim();
        }

        double value = Double.parseDouble(normalized) * multiplier;
        // Double.parseDouble accepts "NaN" and "Infinity", and overflow can also reach infinity,
        // so both are turned into a NumberFormatException here.
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            throw new NumberFormatException("unsafe");
        }
        return value;
    }

    public static boolean isSafe(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

    public static double clamp(double value, double min, double max) {
        // min is applied last, so if min exceeds max the result is min.
        return Math.max(min, Math.min(max, value));
    }
}
