package com.github.evlavex.order;

import java.util.UUID;

/**
 * One buy order as stored by DatabaseManager. reservedMoney is what the buyer paid up front and
 * has not yet gone to sellers; it shrinks with every fill.
 */
public class Order {

	private int id;
	private UUID buyerUuid;
	private String buyerName;
	/**
	 * The template stack as ItemSerializer wrote it. Its own amount means nothing; the quantity is
	 * in amountTotal and amountRemaining.
	 */
	private String itemData;
	private String material;
	private double pricePer;
	private int amountTotal;
	private int amountRemaining;
	private double reservedMoney;
	private long createdAt;
	private OrderStatus status = OrderStatus.ACTIVE;
	/**
	 * MATERIAL matches OrderManager's default for players who never chose a mode.
	 */
	private OrderMatchMode matchMode = OrderMatchMode.MATERIAL;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public UUID getBuyerUuid() {
		return buyerUuid;
	}

	public void setBuyerUuid(UUID buyerUuid) {
		this.buyerUuid = buyerUuid;
	}

	public String getBuyerName() {
		return buyerName;
	}

	public void setBuyerName(String buyerName) {
		this.buyerName = buyerName;
	}

	public String getItemData() {
		return itemData;
	}

	public void setItemData(String itemData) {
		this.itemData = itemData;
	}

	public String getMaterial() {
		return material;
	}

	public void setMaterial(String material) {
		this.material = material;
	}

	public double getPricePer() {
		return pricePer;
	}

	public void setPricePer(double pricePer) {
		this.pricePer = pricePer;
	}

	public int getAmountTotal() {
		return amountTotal;
	}

	public void setAmountTotal(int amountTotal) {
		this.amountTotal = amountTotal;
	}

	public int getAmountRemaining() {
		return amountRemaining;
	}

	public void setAmountRemaining(int amountRemaining) {
		this.amountRemaining = amountRemaining;
	}

	public double getReservedMoney() {
		return reservedMoney;
	}

	public void setReservedMoney(double reservedMoney) {
		this.reservedMoney = reservedMoney;
	}

	public long getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(long createdAt) {
		this.createdAt = createdAt;
	}

	public OrderStatus getStatus() {
		return status;
	}

	public void setStatus(OrderStatus status) {
		this.status = status;
	}

	public OrderMatchMode getMatchMode() {
		return matchMode;
	}

	public void setMatchMode(OrderMatchMode matchMode) {
		this.matchMode = matchMode;
	}

	public boolean isActive() {
		return status == OrderStatus.ACTIVE;
	}
}
