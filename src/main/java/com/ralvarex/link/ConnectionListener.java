package com.ralvarex.link;

/**
 * Told of a peripheral's connection status, such as "CONNECTED" or "DISCONNECTED".
 */
public interface ConnectionListener {
	/**
	 * The status arrives as plain text, so listeners compare strings.
	 */
	void onStatusChanged(String status);
}
