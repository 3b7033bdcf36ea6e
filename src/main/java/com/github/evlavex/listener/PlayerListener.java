package com.github.evlavex.listener;

import com.github.evlavex.EvlaVexPlugin;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Keeps only online players' accounts cached: loaded on join, saved and dropped on quit.
 */
public class PlayerListener implements Listener {

    private final EvlaVexPlugin plugin;

    public PlayerListener(EvlaVexPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        plugin.getEconomyManager().loadAccount(event.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // unloadAccount saves the account if it changed.
        plugin.getEconomyManager().unloadAccount(player.getUniqueId());
        // A prompt left pending would otherwise stay in memory until its timeout and then message
        // a player who is gone.
        plugin.getChatInputManager().cancel(player);
    }
}
