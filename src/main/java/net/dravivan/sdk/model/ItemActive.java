package net.dravivan.sdk.model;

/**
 * An item that the store screen lists: key is the category key, itemId the product id.
 */
public final class ItemActive {
	public String key;
	public String itemId;

	public ItemActive(String key, String itemId) {
		this.key = key;
		this.itemId = itemId;
	}
}
