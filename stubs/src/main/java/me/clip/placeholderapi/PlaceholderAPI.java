// Stand-in for the PlaceholderAPI: only what SimpleEconommy calls.
package me.clip.placeholderapi;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

/** Replaces %identifier_params% placeholders using registered expansions. */
public final class PlaceholderAPI {

    // Concurrent because chat, where placeholders are often filled in, runs off the main thread.
    private static final Map<String, PlaceholderExpansion> EXPANSIONS = new ConcurrentHashMap<>();

    private PlaceholderAPI() {
    }

    /** Used by PlaceholderExpansion.register; identifiers match without regard to case. */
    public static boolean registerExpansion(PlaceholderExpansion expansion) {
        String identifier = expansion.getIdentifier();
        if (identifier == null || identifier.isEmpty()) {
            return false;
        }
        EXPANSIONS.put(identifier.toLowerCase(Locale.ROOT), expansion);
        return true;
    }

    /**
     * Text between two % signs is split at its first underscore into identifier and params
     * ("%eco_balance%" gives "eco" and "balance"). Unknown identifiers and null answers leave the
     * placeholder as written.
     */
    public static String setPlaceholders(OfflinePlayer player, String text) {
        if (text == null) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int end = c == '%' ? text.indexOf('%', i + 1) : -1;
            String replacement = end > i ? resolve(player, text.substring(i + 1, end)) : null;
            if (replacement != null) {
                out.append(replacement);
                i = end + 1;
            } else {
                // Only this % is kept; the closing one may still open a real placeholder.
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    private static String resolve(OfflinePlayer player, String placeholder) {
        if (placeholder.isEmpty() || placeholder.chars().anyMatch(Character::isWhitespace)) {
            return null;
        }
        int underscore = placeholder.indexOf('_');
        String identifier = underscore < 0 ? placeholder : placeholder.substring(0, underscore);
        String params = underscore < 0 ? "" : placeholder.substring(underscore + 1);
        PlaceholderExpansion expansion = EXPANSIONS.get(identifier.toLowerCase(Locale.ROOT));
        return expansion == null ? null : expansion.onRequest(player, params);
    }
}
