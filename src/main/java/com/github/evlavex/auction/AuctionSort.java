/*
 * Sort orders for listing views; next() cycles NEWEST, LOWEST_PRICE, HIGHEST_PRICE, then back to
 * NEWEST.
 */
package com.github.evlavex.auction;

public enum AuctionSort {
    NEWEST,
    LOWEST_PRICE,
    HIGHEST_PRICE;

    public AuctionSort next() {
        return switch (this) {
            case NEWEST -> LOWEST_PRICE;
            case LOWEST_PRICE -> HIGHEST_PRICE;
            case HIGHEST_PRICE -> NEWEST;
        };
    }
}
