// Stand-in for Google Play in-app billing's Inventory (from the billing sample's helper classes):
// product details by SKU. The user never owns anything, so there are no purchases.
package com.drasano.emojipopxmashk.utils;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
	final Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();

	Inventory() {
	}

	public SkuDetails getSkuDetails(String sku) {
		return skuDetails.get(sku);
	}

	public Purchase getPurchase(String sku) {
		return null;
	}
}
