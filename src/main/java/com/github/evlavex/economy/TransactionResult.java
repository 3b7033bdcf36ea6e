/*
 * Immutable outcome of a balance operation: success carries the amount with a null message key,
 * while fail carries a message key and amount 0.
 */
package com.github.evlavex.economy;

/**
 * Result of a balance transaction operation.
 */
public record TransactionResult(boolean success, String messageKey, double amount) {

    public static TransactionResult success(double amount) {
        return new TransactionResult(true, null, amount);
    }

    public static TransactionResult fail(String messageKey) {
        return new TransactionResult(false, messageKey, 0);
    }
}
