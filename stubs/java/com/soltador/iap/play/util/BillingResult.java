// Stand-in for an app-store billing library's setup result (not rebuilt).
package com.soltador.iap.play.util;

public class BillingResult {

	private final boolean success;

	public BillingResult(boolean success) {
		this.success = success;
	}

	public boolean isSuccess() {
		return success;
	}
}
