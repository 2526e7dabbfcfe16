/*
 * Callback that receives a Vector of SysEx data from MidiController.
 */
package com.ralvarex;

import java.util.Vector;

public interface MessageListener {
	void onMessage(Vector pattern);
}
