/*
 * Receives a discovery reply as a byte Vector with its source key.
 */
package com.ralvarex;

import java.util.Vector;

interface PeripheralListener {
	void onDiscovered(Vector pattern, String key);
}
