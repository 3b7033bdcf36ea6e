package com.github.evlavex.listener;

import com.github.evlavex.EvlaVexPlugin;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

/**
 * Feeds chat lines to pending input prompts (prices, search queries). Runs off the main thread;
 * ChatInputManager hands the answer back to the main thread itself.
 */
public class ChatInputListener implements Listener {

    private final EvlaVexPlugin plugin;

    public ChatInputListener(EvlaVexPlugin plugin) {
        this.plugin = plugin;
    }

    // LOWEST runs first, so the prompt takes the line before chat formatters or loggers see it.
    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncPlayerChatEvent event) {
        if (plugin.getChatInputManager().handleChatInput(event.getPlayer(), event.getMessage())) {
            // The answer (a price, a search term) is meant for the plugin only, not for public chat.
            event.setCancelled(true);
        }
    }
}
