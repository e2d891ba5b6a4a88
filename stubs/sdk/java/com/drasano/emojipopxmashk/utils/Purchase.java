// Stand-in for Google Play in-app billing's Purchase (from the billing sample's helper classes).
// The billing stand-in answers unpaid, so it never makes one: only the members PurchaseActivity
// reads are here.
package com.drasano.emojipopxmashk.utils;

public class Purchase {
	private String originalJson;
	private String signature;
	private String sku;
	private String developerPayload;

	private Purchase() {
	}

	public String getSku() {
		return sku;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}
}
