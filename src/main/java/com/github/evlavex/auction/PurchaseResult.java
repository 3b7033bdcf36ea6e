/*
 * Outcomes of purchaseListing; FAILED also covers debounced repeat attempts.
 */
package com.github.evlavex.auction;

public enum PurchaseResult {
    SUCCESS,
    NOT_FOUND,
    OWN_LISTING,
    NOT_ENOUGH_MONEY,
    ALREADY_SOLD,
    FAILED
}
