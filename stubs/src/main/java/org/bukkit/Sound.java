// Stand-in for the Paper API: only what SimpleEconommy calls.
package org.bukkit;

/** The sounds the plugin's default configuration names. */
public enum Sound {
    UI_BUTTON_CLICK,
    ENTITY_PLAYER_LEVELUP,
    ENTITY_VILLAGER_NO,
    BLOCK_NOTE_BLOCK_PLING,
    BLOCK_NOTE_BLOCK_BASS,
    ENTITY_EXPERIENCE_ORB_PICKUP
}
