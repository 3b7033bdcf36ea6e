package com.github.evlavex.util;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/**
 * Utility for translating &-color-coded strings via Adventure Components.
 */
public final class ColorUtil {

    /**
     * One shared serializer reads and writes &-codes, e.g. "&a".
     */
    private static final LegacyComponentSerializer SERIALIZER = LegacyComponentSerializer.legacyAmpersand();

    private ColorUtil() {}

    /**
     * Colorize a string using & color codes.
     * Returns a Component with italic disabled by default.
     */
    public static Component colorize(String text) {
        // Null and empty input both yield an empty component.
        if (text == null || text.isEmpty()) return Component.empty();
        // Italic is set explicitly to false, so the text does not inherit italic from where it is
        // shown.
        return SERIALIZER.deserialize(text)
                .decoration(TextDecoration.ITALIC, false);
    }

    /**
     * Round-trip the text through a Component, returning a normalized &-coded string.
     */
    public static String strip(String text) {
        if (text == null) return "";
        // Colour codes are kept, not removed. The result is the input re-serialized into &-codes.
        return LegacyComponentSerializer.legacyAmpersand().serialize(
                SERIALIZER.deserialize(text));
    }

    /**
     * Convert a Component to a legacy &-coded string.
     */
    public static String legacyToString(Component component) {
        if (component == null) return "";
        return SERIALIZER.serialize(component);
    }
}
