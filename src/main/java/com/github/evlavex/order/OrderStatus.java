/*
 * Lifecycle states of an order; only ACTIVE orders can be fulfilled or cancelled.
 */
package com.github.evlavex.order;

public enum OrderStatus {
	ACTIVE,
	COMPLETED,
	CANCELLED;
}
