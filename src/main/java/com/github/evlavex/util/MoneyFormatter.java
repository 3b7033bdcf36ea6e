/*
 * Turns money amounts into display strings, using settings that the setters adjust after
 * construction. format and formatRaw switch to compact notation at 1000 or more when it is enabled
 * and otherwise use plain formatting; formatFull always writes the full amount with grouping. The
 * sign is added before the symbol is placed, and NaN or infinite amounts render as 0.
 */
package com.github.evlavex.util;

/**
 * Centralized money formatting utility.
 * Supports configurable currency symbols, compact notation (K, M, B, T),
 * and configurable decimal precision.
 */
public final class MoneyFormatter {

    private String currencySymbol = "$";
    /**
     * Only "after", in any case, puts the symbol after the number; every other value puts it
     * before.
     */
    private String symbolPosition = "before";
    private boolean compactEnabled = true;
    private int compactDecimals = 2;
    private boolean trimTrailingZeroes = true;

    // When disabled, plain and full formats drop the fractional part.
    private boolean decimalsEnabled = true;

    private String suffixThousand = "K";
    private String suffixMillion = "M";
    private String suffixBillion = "B";
    private String suffixTrillion = "T";

    public void setCurrencySymbol(String symbol) {
        this.currencySymbol = symbol != null ? symbol : "$";
    }

    public void setSymbolPosition(String position) {
        this.symbolPosition = position != null ? position : "before";
    }

    public void setCompactEnabled(boolean compactEnabled) {
        this.compactEnabled = compactEnabled;
    }

    public void setCompactDecimals(int compactDecimals) {
        // The value is clamped to 0–4, e.g. 7 becomes 4 and -1 becomes 0.
        this.compactDecimals = Math.max(0, Math.min(4, compactDecimals));
    }

    public void setTrimTrailingZeroes(boolean trimTrailingZeroes) {
        this.trimTrailingZeroes = trimTrailingZeroes;
    }

    public void setDecimalsEnabled(boolean decimalsEnabled) {
        this.decimalsEnabled = decimalsEnabled;
    }

    public void setSuffixThousand(String suffixThousand) {
        this.suffixThousand = suffixThousand != null ? suffixThousand : "K";
    }

    public void setSuffixMillion(String suffixMillion) {
        this.suffixMillion = suffixMillion != null ? suffixMillion : "M";
    }

    public void setSuffixBillion(String suffixBillion) {
        this.suffixBillion = suffixBillion != null ? suffixBillion : "B";
    }

    public void setSuffixTrillion(String suffixTrillion) {
        this.suffixTrillion = suffixTrillion != null ? suffixTrillion : "T";
    }

    /**
     * Format a balance value for display.
     * Examples: $1.5K, $2.3M, $500, $-5
     */
    public String format(double amount) {
        if (Double.isNaN(amount) || Double.isInfinite(amount)) {
            // NaN or infinity shows as 0 with the symbol instead of being formatted.
            return wrapSymbol("0");
        }

        boolean negative = amount < 0;
        double abs = Math.abs(amount);

        String formatted;
        if (compactEnabled && abs >= 1000) {
            // e.g. 1500 gives "1.50", then "1.5" after trimming, then "1.5K", then "$1.5K"; a
            // negative amount gives "$-1.5K" because the sign goes inside the symbol.
            formatted = formatCompact(abs);
        } else {
            formatted = formatPlain(abs);
        }

        if (negative) {
            formatted = "-" + formatted;
        }

        return wrapSymbol(formatted);
    }

    /**
     * Format without the currency symbol (useful for placeholders or tight layouts).
     */
    public String formatRaw(double amount) {
        // Same path as format, only without wrapSymbol.
        if (Double.isNaN(amount) || Double.isInfinite(amount)) return "0";

        boolean negative = amount < 0;
        double abs = Math.abs(amount);

        String formatted;
        if (compactEnabled && abs >= 1000) {
            formatted = formatCompact(abs);
        } else {
            formatted = formatPlain(abs);
        }

        return negative ? "-" + formatted : formatted;
    }

    /**
     * Format with full precision (no compact notation).
     */
    public String formatFull(double amount) {
        if (Double.isNaN(amount) || Double.isInfinite(amount)) {
            return wrapSymbol("0");
        }

        boolean negative = amount < 0;
        double abs = Math.abs(amount);

        String formatted;
        if (decimalsEnabled) {
            // The format uses grouping separators, e.g. 1234567.5 gives "1,234,567.50" in an
            // English locale; with decimals off it gives "1,234,568".
            formatted = String.format("%,.2f", abs);
        } else {
            formatted = String.format("%,.0f", abs);
        }

        if (negative) {
            formatted = "-" + formatted;
        }

        return wrapSymbol(formatted);
    }

    private String formatCompact(double abs) {
        String suffix;
        double divisor;

        // Tiers are checked from largest to smallest so each amount takes its biggest fitting
        // suffix, e.g. 2,300,000 divides by one million to give 2.3M.
        if (abs >= 1_000_000_000_000D) {
            divisor = 1_000_000_000_000D;
            suffix = suffixTrillion;
        } else if (abs >= 1_000_000_000D) {
            divisor = 1_000_000_000D;
            suffix = suffixBillion;
        } else if (abs >= 1_000_000D) {
            divisor = 1_000_000D;
            suffix = suffixMillion;
        } else {
            divisor = 1_000D;
            suffix = suffixThousand;
        }

        double value = abs / divisor;
        // Compact output follows compactDecimals and ignores decimalsEnabled.
        String pattern = "%." + compactDecimals + "f";
        String formatted = String.format(pattern, value);

        if (trimTrailingZeroes) {
            formatted = trimZeroes(formatted);
        }

        return formatted + suffix;
    }

    private String formatPlain(double abs) {
        if (!decimalsEnabled) {
            // With decimals off, the cast truncates, e.g. 12.99 gives "12".
            return String.valueOf((long) abs);
        }

        // A whole amount such as 500.0 prints as "500" without a decimal point.
        if (abs == Math.floor(abs)) {
            return String.valueOf((long) abs);
        }

        // If there is a fractional component, use 2 decimal places and
        // trim trailing zeros when enabled.
        String formatted = String.format("%.2f", abs);
        if (trimTrailingZeroes) {
            formatted = trimZeroes(formatted);
        }
        return formatted;
    }

    private String trimZeroes(String value) {
        // The dot check stops "100" from losing its zeros.
        if (!value.contains(".")) return value;
        // e.g. "1.50" becomes "1.5", and "2.00" becomes "2." and then "2".
        value = value.replaceAll("0+$", "");
        if (value.endsWith(".")) {
            value = value.substring(0, value.length() - 1);
        }
        return value;
    }

    private String wrapSymbol(String number) {
        if ("after".equalsIgnoreCase(symbolPosition)) {
            return number + currencySymbol;
        }
        return currencySymbol + number;
    }
}
