// Stand-in for the PlaceholderAPI: only what SimpleEconommy calls.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.OfflinePlayer;

/** Answers the placeholders %identifier_params% for one identifier. */
public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** Whether the expansion stays registered across PlaceholderAPI reloads (the stand-in has none). */
    public boolean persist() {
        return false;
    }

    /** Null leaves the placeholder as written. */
    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    /** Makes the expansion answer its identifier, replacing any earlier one with that identifier. */
    public boolean register() {
        return PlaceholderAPI.registerExpansion(this);
    }
}
