/*
 * Order list sort choices; next cycles NEWEST, LOWEST_PRICE, HIGHEST_PRICE, then back.
 */
package com.github.evlavex.order;

public enum OrderSort {
	NEWEST,
	LOWEST_PRICE,
	HIGHEST_PRICE;

	public OrderSort next() {
		return switch (this) {
			case NEWEST -> LOWEST_PRICE;
			case LOWEST_PRICE -> HIGHEST_PRICE;
			case HIGHEST_PRICE -> NEWEST;
		};
	}
}
