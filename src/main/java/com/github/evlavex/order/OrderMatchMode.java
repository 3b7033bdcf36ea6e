/*
 * Selects strict or material-based item matching; next toggles between the two.
 */
package com.github.evlavex.order;

public enum OrderMatchMode {
	STRICT,
	MATERIAL;

	public OrderMatchMode next() {
		return this == STRICT ? MATERIAL : STRICT;
	}
}
