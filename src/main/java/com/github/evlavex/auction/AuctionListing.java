package com.github.evlavex.auction;

import java.util.UUID;

/**
 * One auction house listing as stored by DatabaseManager. itemData is the Base64 form written by
 * ItemSerializer, and already carries the listed amount.
 */
public class AuctionListing {

    private int id;
    private UUID sellerUuid;
    private String sellerName;
    private String itemData;
    private double price;
    private long createdAt;
    private long expiresAt;
    /**
     * A new listing starts ACTIVE, so AuctionManager only sets the fields it knows.
     */
    private ListingStatus status = ListingStatus.ACTIVE;
    private boolean collected;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID getSellerUuid() {
        return sellerUuid;
    }

    public void setSellerUuid(UUID sellerUuid) {
        this.sellerUuid = sellerUuid;
    }

    public String getSellerName() {
        return sellerName;
    }

    public void setSellerName(String sellerName) {
        this.sellerName = sellerName;
    }

    public String getItemData() {
        return itemData;
    }

    public void setItemData(String itemData) {
        this.itemData = itemData;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public long getExpiresAt() {
        return expiresAt;
    }

    public void setExpiresAt(long expiresAt) {
        this.expiresAt = expiresAt;
    }

    public ListingStatus getStatus() {
        return status;
    }

    public void setStatus(ListingStatus status) {
        this.status = status;
    }

    /**
     * Only meaningful for EXPIRED and CANCELLED listings: true once the seller took the item back.
     */
    public boolean isCollected() {
        return collected;
    }

    public void setCollected(boolean collected) {
        this.collected = collected;
    }

    /**
     * Expiry time alone does not end a listing; it stays active until the expiration task marks
     * it EXPIRED.
     */
    public boolean isActive() {
        return status == ListingStatus.ACTIVE;
    }
}
