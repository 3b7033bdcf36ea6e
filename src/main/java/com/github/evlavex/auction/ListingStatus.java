/*
 * States of a listing; only EXPIRED and CANCELLED listings are collectable.
 */
package com.github.evlavex.auction;

public enum ListingStatus {
    ACTIVE, SOLD, EXPIRED, CANCELLED
}
