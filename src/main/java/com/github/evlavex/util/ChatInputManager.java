/*
 * Collects one line of chat text from a player and passes it to a callback. open registers a
 * session keyed by the player's UUID, closes their inventory, prints the prompt and schedules an
 * expiry. The chat handler calls handleChatInput, which claims the session and runs the callback
 * on the next server tick unless the player typed cancel.
 */
package com.github.evlavex.util;

import com.github.evlavex.EvlaVexPlugin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.Sound;
import org.bukkit.entity.Player;

/**
 * Input manager using chat input.
 * Players type their response in chat.
 */
public class ChatInputManager {

    /**
     * Each player has at most one pending session.
     */
    private final EvlaVexPlugin plugin;
    /**
     * Holding the callback in a record gives each session its own identity, which the timeout
     * relies on.
     */
    private record InputSession(Consumer<String> callback) {}

    /**
     * A concurrent map because sessions are added, removed and expired from scheduled tasks and
     * chat handling.
     */
    private final Map<UUID, InputSession> sessions = new ConcurrentHashMap<>();

    public ChatInputManager(EvlaVexPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Open chat input for a player.
     * The callback receives the trimmed typed line.
     */
    public void open(Player player, String line1, String line2, String line3, String line4,
                     Consumer<String> callback) {
        // Dropping any earlier session first means the new prompt replaces it, and the old
        // callback never runs.
        cancel(player);
        InputSession session = new InputSession(callback);
        sessions.put(player.getUniqueId(), session);
        player.closeInventory();
        player.sendMessage(ColorUtil.colorize("&8&m------------------------------"));
        player.sendMessage(ColorUtil.colorize("&f" + line1));
        player.sendMessage(ColorUtil.colorize("&7" + line2));
        if (line3 != null && !line3.isBlank()) {
            player.sendMessage(ColorUtil.colorize("&8" + line3));
        }
        player.sendMessage(ColorUtil.colorize("&7Type your input in chat. Type &fcancel &7to abort."));
        player.sendMessage(ColorUtil.colorize("&8&m------------------------------"));
        playSound(player, "BLOCK_NOTE_BLOCK_PLING", 0.7f, 1.25f);

        // Only expire this session, not a newer one opened later
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            // remove(key, value) succeeds only if this exact session is still registered, so a
            // session that was answered, cancelled or replaced is left alone.
            if (sessions.remove(player.getUniqueId(), session)) {
                player.sendMessage(ColorUtil.colorize("&7Input timed out."));
                playSound(player, "BLOCK_NOTE_BLOCK_BASS", 0.6f, 0.8f);
            }
        }, 20L * 120L);
    }

    public boolean handleChatInput(Player player, String text) {
        // Removing the session first means a second chat line cannot run the same callback twice.
        InputSession session = sessions.remove(player.getUniqueId());
        if (session == null) {
            return false;
        }

        // The callback is deferred to a scheduled task on the main server thread, so it can use
        // the server API.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            String input = text == null ? "" : text.trim();
            if (input.equalsIgnoreCase("cancel")) {
                player.sendMessage(ColorUtil.colorize("&7Input cancelled."));
                playSound(player, "BLOCK_NOTE_BLOCK_BASS", 0.6f, 0.8f);
                return;
            }

            playSound(player, "UI_BUTTON_CLICK", 0.7f, 1.2f);
            session.callback().accept(input);
        });
        // Returning true tells the caller the message was taken as input.
        return true;
    }

    public void cancel(Player player) {
        sessions.remove(player.getUniqueId());
    }

    /**
     * Does nothing when sounds are disabled in config; an unknown sound name is ignored instead of
     * throwing.
     */
    private void playSound(Player player, String soundName, float volume, float pitch) {
        if (!plugin.getConfigManager().isSoundsEnabled()) return;
        try {
            player.playSound(player.getLocation(), Sound.valueOf(soundName), volume, pitch);
        } catch (IllegalArgumentException ignored) {}
    }
}
