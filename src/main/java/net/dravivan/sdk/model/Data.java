package net.dravivan.sdk.model;

/**
 * A data store row: state 0 is not yet sent to the server, 1 is sent.
 */
public final class Data {
	public String key;
	public String value;
	public int ver;
	public int state;

	public Data(String key, String value, int ver, int state) {
		this.key = key;
		this.value = value;
		this.ver = ver;
		this.state = state;
	}
}
