/*
 * Serves a player's balance to PlaceholderAPI placeholders. The param is matched
 * case-insensitively: "balance" and "balance_compact" return the formatted amount, and
 * "balance_raw" returns the plain number.
 */
package com.github.evlavex.hook;

import com.github.evlavex.EvlaVexPlugin;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;

public class PlaceholderAPIHook extends PlaceholderExpansion {

	private final EvlaVexPlugin plugin;

	public PlaceholderAPIHook(EvlaVexPlugin plugin) {
		this.plugin = plugin;
	}

	@Override
	public @NotNull String getIdentifier() {
		return "simpleeconommy";
	}

	@Override
	public @NotNull String getAuthor() {
		return "ExampleAuthor";
	}

	@Override
	public @NotNull String getVersion() {
		return plugin.getDescription().getVersion();
	}

	@Override
	public boolean persist() {
		return true;
	}

	@Override
	public String onRequest(OfflinePlayer player, @NotNull String params) {
		// Placeholders requested without a player resolve to an empty string.
		if (player == null) {
			return "";
		}

		switch (params.toLowerCase()) {
			case "balance":
				return plugin.getMoneyFormatter().format(plugin.getEconomyManager().getBalance(player.getUniqueId()));
			case "balance_raw":
				return String.valueOf(plugin.getEconomyManager().getBalance(player.getUniqueId()));
			case "balance_compact":
				return plugin.getMoneyFormatter().format(plugin.getEconomyManager().getBalance(player.getUniqueId()));
			default:
				// Null tells PlaceholderAPI that this expansion does not handle the param.
				return null;
		}
	}
}
