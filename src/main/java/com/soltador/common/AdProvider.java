package com.soltador.common;

// The store the build is published in; picks billing and ad networks.
public enum AdProvider {
	GOOGLE_PLAY("google"), AMAZON("amazon"), BLACKBERRY("blackberry"), SAMSUNG("samsung");

	private final String marketId;

	AdProvider(String marketId) {
		this.marketId = marketId;
	}

	public String getMarketId() {
		return marketId;
	}
}
