/*
 * Holds one player's balance together with running totals of credited and debited amounts, plus a
 * dirty flag. Every mutator (setName, setBalance, addBalance and a successful removeBalance) sets
 * the flag, and only markClean clears it. This lets saving code write just the accounts changed
 * since the last save and then call markClean. Both constructors start clean.
 */
package com.github.evlavex.economy;

import java.util.UUID;

/**
 * Represents an economy account for a player.
 */
public class EconomyAccount {

    private final UUID uuid;
    private String name;
    private double balance;
    private double totalEarned;
    private double totalSpent;
    /**
     * True when the name, balance or totals changed after construction or the last markClean.
     */
    private boolean dirty;

    public EconomyAccount(UUID uuid, String name, double balance) {
        this.uuid = uuid;
        this.name = name;
        this.balance = balance;
        // A fresh account starts with zero totals, whatever its opening balance.
        this.totalEarned = 0.0;
        this.totalSpent = 0.0;
        this.dirty = false;
    }

    public EconomyAccount(UUID uuid, String name, double balance, double totalEarned, double totalSpent) {
        this.uuid = uuid;
        this.name = name;
        this.balance = balance;
        this.totalEarned = totalEarned;
        this.totalSpent = totalSpent;
        this.dirty = false;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        this.dirty = true;
    }

    public double getBalance() {
        return balance;
    }

    public double getTotalEarned() {
        return totalEarned;
    }

    public double getTotalSpent() {
        return totalSpent;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void markClean() {
        this.dirty = false;
    }

    /**
     * Replaces the balance without touching totalEarned or totalSpent.
     */
    public void setBalance(double balance) {
        this.balance = balance;
        this.dirty = true;
    }

    /**
     * Credits the balance and totalEarned by the same amount with no sign or limit check, so
     * callers must validate it first.
     */
    public void addBalance(double amount) {
        this.balance += amount;
        this.totalEarned += amount;
        this.dirty = true;
    }

    /**
     * Unless allowNegative is set, refuses when the balance is below the amount and leaves balance,
     * totalSpent and dirty unchanged. For example, balance 50 and amount 60 returns false.
     */
    public boolean removeBalance(double amount, boolean allowNegative) {
        if (!allowNegative && this.balance < amount) {
            return false;
        }
        this.balance -= amount;
        this.totalSpent += amount;
        this.dirty = true;
        return true;
    }

    /**
     * The check is inclusive: balance 50 with amount 50 returns true.
     */
    public boolean hasBalance(double amount) {
        return this.balance >= amount;
    }
}
