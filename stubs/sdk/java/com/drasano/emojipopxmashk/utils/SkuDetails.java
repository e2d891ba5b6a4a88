// Stand-in for Google Play in-app billing's SkuDetails (from the billing sample's helper classes):
// a product's title and price.
package com.drasano.emojipopxmashk.utils;

public class SkuDetails {
	private final String title;
	private final String price;
	private final String currency;

	SkuDetails(String title, String price, String currency) {
		this.title = title;
		this.price = price;
		this.currency = currency;
	}

	public String getTitle() {
		return title;
	}

	public String getPrice() {
		return price;
	}

	public String getCurrency() {
		return currency;
	}
}
