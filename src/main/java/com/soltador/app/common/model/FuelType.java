package com.soltador.app.common.model;

/** Fuel kinds in settings order; the ordinal is the pref gas_fuel_type. */
public enum FuelType {
	REGULAR("Regular"), MIDGRADE("Midgrade"), PREMIUM("Premium"), DIESEL("Diesel");

	public final String title;

	FuelType(String title) {
		this.title = title;
	}
}
