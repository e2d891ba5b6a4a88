// Stand-in for Google Play in-app billing's SkuDetails (from the billing sample's helper classes):
// a product's price.
package com.drasano.emojipopxmashk.utils;

public class SkuDetails {
	private final String price;
	private final String currency;

	SkuDetails(String price, String currency) {
		this.price = price;
		this.currency = currency;
	}

	public String getPrice() {
		return price;
	}

	public String getCurrency() {
		return currency;
	}
}
