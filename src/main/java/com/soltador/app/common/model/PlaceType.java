package com.soltador.app.common.model;

/** Where a place came from: the gas-price API, Google Places or Foursquare. */
public enum PlaceType {
	GAS, GOOGLE, FOURSQUARE
}
