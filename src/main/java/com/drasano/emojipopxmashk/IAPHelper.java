package com.drasano.emojipopxmashk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The shop's products. Each item type ("skip", "reveal", "remove") is sold in the same packs, one
 * SKU per pack named type_count, listed in the shop's row order.
 */
public class IAPHelper {

	/**
	 * The app's Google Play licence key goes here; this is only its placeholder.
	 */
	public static final String IAP_BASE64_ENCODED_PUBLIC_KEY = "YOUR_GOOGLE_PLAY_LICENSE_KEY";

	/**
	 * Items per pack, in row order. The shop has five rows, so at most five packs.
	 */
	private static final int[] PACK_SIZES = {5, 15, 40, 100};

	public static final List<String> ITEM_LIST = new ArrayList<String>();
	static {
		ITEM_LIST.addAll(getList("skip"));
		ITEM_LIST.addAll(getList("reveal"));
		ITEM_LIST.addAll(getList("remove"));
	}

	public static List<String> getList(String type) {
		List<String> list = new ArrayList<String>();
		for (int size : PACK_SIZES) {
			list.add(type + "_" + size);
		}
		return list;
	}

	/**
	 * Maps each SKU of getList(type) to the number of items it gives.
	 */
	public static HashMap<String, Integer> getMap(String type) {
		HashMap<String, Integer> map = new HashMap<String, Integer>();
		for (int size : PACK_SIZES) {
			map.put(type + "_" + size, size);
		}
		return map;
	}
}
