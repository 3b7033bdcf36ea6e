/*
 * Publishes the plugin's economy as a Vault Economy service. register and unregister add and
 * remove this instance in Bukkit's services manager; the player methods pass the player's UUID to
 * the economy manager, and withdrawPlayer and depositPlayer wrap its TransactionResult in an
 * EconomyResponse through toResponse. Currency name, formatting and two fractional digits are
 * reported from fixed values and the plugin's money formatter.
 */
package com.github.evlavex.hook;

import com.github.evlavex.EvlaVexPlugin;
import com.github.evlavex.economy.TransactionResult;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.ServicePriority;

/**
 * Exposes the plugin's economy to other plugins through Vault. Only accounts of online players
 * are cached, so offline players have no account here and every operation on them fails.
 */
public class VaultHook implements Economy {

    private final EvlaVexPlugin plugin;

    public VaultHook(EvlaVexPlugin plugin) {
        this.plugin = plugin;
    }

    public void register() {
        // Registered at Normal priority; Vault hands callers the highest-priority provider, so one
        // registered higher would be chosen over this.
        plugin.getServer().getServicesManager().register(Economy.class, this, plugin, ServicePriority.Normal);
    }

    public void unregister() {
        // Removes only this same instance, so it must be called on the object that register used.
        plugin.getServer().getServicesManager().unregister(Economy.class, this);
    }

    @Override
    public boolean isEnabled() {
        return plugin.isEnabled();
    }

    @Override
    public String getName() {
        return "SimpleEconommy";
    }

    @Override
    public boolean hasBankSupport() {
        return false;
    }

    @Override
    public int fractionalDigits() {
        // Two digits are reported to callers, while the text itself comes from the shared money
        // formatter.
        return 2;
    }

    @Override
    public String format(double amount) {
        return plugin.getMoneyFormatter().format(amount);
    }

    @Override
    public String currencyNamePlural() {
        return "Dollars";
    }

    @Override
    public String currencyNameSingular() {
        return "Dollar";
    }

    @Override
    public boolean hasAccount(OfflinePlayer player) {
        // Reports whether the economy manager has the account loaded, not whether one was ever
        // created.
        return plugin.getEconomyManager().isAccountLoaded(player.getUniqueId());
    }

    @Override
    public double getBalance(OfflinePlayer player) {
        return plugin.getEconomyManager().getBalance(player.getUniqueId());
    }

    @Override
    public boolean has(OfflinePlayer player, double amount) {
        return plugin.getEconomyManager().hasBalance(player.getUniqueId(), amount);
    }

    @Override
    public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        return toResponse(player, amount, plugin.getEconomyManager().removeBalance(player.getUniqueId(), amount));
    }

    @Override
    public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        return toResponse(player, amount, plugin.getEconomyManager().addBalance(player.getUniqueId(), amount));
    }

    private EconomyResponse toResponse(OfflinePlayer player, double amount, TransactionResult result) {
        // Read after the operation, so a success carries the new balance and a failure the
        // unchanged one.
        double balance = plugin.getEconomyManager().getBalance(player.getUniqueId());
        if (result.success()) {
            // The response echoes the requested amount; the error message is null on success.
            return new EconomyResponse(amount, balance, ResponseType.SUCCESS, null);
        }
        // Callers usually print errorMessage themselves, so colour codes are stripped from the
        // message text instead of handing them raw "&c" sequences.
        String message = plugin.getMessageManager().getRaw(result.messageKey())
                .replaceAll("(?i)&[0-9a-fk-or]", "");
        // Failures keep the requested amount and current balance so callers can show both.
        return new EconomyResponse(amount, balance, ResponseType.FAILURE, message);
    }
}
