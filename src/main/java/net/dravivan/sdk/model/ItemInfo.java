package net.dravivan.sdk.model;

/**
 * The user's count of one item: sendStatus "0" is not yet sent to the server, "1" is sent.
 */
public final class ItemInfo {
	public String id;
	public String key;
	public String name;
	public int count;
	public String storeTime;
	public String sendStatus;

	public ItemInfo(String id, String key, String name, int count, String storeTime, String sendStatus) {
		this.id = id;
		this.key = key;
		this.name = name;
		this.count = count;
		this.storeTime = storeTime;
		this.sendStatus = sendStatus;
	}
}
