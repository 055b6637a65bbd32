/*
 * Stand-in for Google Play billing's IabException (Play is not reachable here).
 */
package com.google.android.billing;

public class IabException extends Exception {
	public IabException(String message) {
		super(message);
	}
}
