// Stand-in for an app-store billing library's store choice (not rebuilt).
package com.soltador.iap.types;

public enum Store {
	PLAY_STORE, AMAZON_STORE, BLACKBERRY_STORE, SAMSUNG_STORE
}
