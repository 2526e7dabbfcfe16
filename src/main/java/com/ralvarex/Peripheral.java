/*
 * Represents a discovered MIDI device, identified by four bytes, together with the endpoints
 * through which it is reached. Each endpoint is keyed by a parser source id and has its own send
 * and receive flags. Receive flags are copied into the MidiParser singleton's active flag for that
 * source, so any source named by an endpoint must already exist there. An endpoint with an empty
 * key is not tied to any source.
 */
package com.ralvarex;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import com.ralvarex.link.ConnectionListener;

public final class Peripheral {
	public ConnectionListener output;
	public Set<Endpoint> endpoints;
	private String tag;

	private byte deviceByte0;
	private byte deviceByte1;
	private byte deviceByte2;
	private byte deviceByte3;

	public Peripheral(byte byte0, byte byte1, byte byte2, byte byte3, String key) {

		this.tag = "MidiStatus";
		this.endpoints = new HashSet();

		this.deviceByte0 = byte0;
		this.deviceByte1 = byte1;
		this.deviceByte2 = byte2;
		this.deviceByte3 = byte3;

		// An empty key gets an endpoint with both flags on and no parser call; a real key starts
		// disabled, and its source is switched off.
		if (key.isEmpty()) {
			this.endpoints.add(new Endpoint(key, true, true));
		} else {
			this.endpoints.add(new Endpoint(key, false, false));
			MidiParser.getInstance().setActive(key, false);
		}
	}

	/**
	 * Applies both flags to every endpoint and copies the receive flag to the parser source of
	 * each endpoint whose key is non-empty.
	 */
	public final void setCommunication(boolean enableToSend, boolean enableToReceive) {
		for (Endpoint endpoint : this.endpoints) {
			endpoint.sendEnabled = enableToSend;
			endpoint.receiveEnabled = enableToReceive;
			if (!endpoint.key.isEmpty()) {
				MidiParser.getInstance().setActive(endpoint.key, enableToReceive);
			}
		}
	}

	public final boolean isConnected() {
		return this.output != null;
	}

	public final boolean matches(byte byte0, byte byte1, byte byte2, byte byte3) {
		if (this.deviceByte0 == byte0 && this.deviceByte1 == byte1 && this.deviceByte2 == byte2 && this.deviceByte3 == byte3) {
			return true;
		}
		return false;
	}

	/**
	 * Uses the first endpoint whose key matches, and returns false when none does.
	 */
	public final boolean canReceive(String deviceId) {
		for (Endpoint endpoint : this.endpoints) {
			if (endpoint.matchesKey(deviceId)) {
				return endpoint.receiveEnabled;
			}
		}
		return false;
	}

	public final boolean canSend(String deviceId) {
		for (Endpoint endpoint : this.endpoints) {
			if (endpoint.matchesKey(deviceId) && endpoint.sendEnabled) {
				return true;
			}
		}
		return false;
	}

	/**
	 * For an empty id, returns true when there are several endpoints or the only one has a
	 * non-empty key. With no endpoints it falls through to the loop and returns false.
	 */
	public final boolean isRoutedTo(String deviceId) {
		if (deviceId.isEmpty()) {
			if (this.endpoints.size() > 1) {
				return true;
			}
			if (this.endpoints.size() == 1) {
				if (this.endpoints.iterator().next().key.equals("")) {
					return false;
				}
				return true;
			}
		}
		for (Endpoint endpoint2 : this.endpoints) {
			if (endpoint2.matchesKey(deviceId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Endpoints are checked in set iteration order, and the first that is empty or matching ends
	 * the search. An empty one is reused for deviceId, a match changes nothing, and otherwise a
	 * new endpoint with both flags on is added.
	 */
	public final void setReceiveSysex(String deviceId) {
		for (Endpoint endpoint : this.endpoints) {
			if (endpoint.matchesKey("")) {
				endpoint.key = deviceId;
				return;
			} else if (endpoint.matchesKey(deviceId)) {
				return;
			}
		}
		this.endpoints.add(new Endpoint(deviceId));
	}

	/**
	 * With several endpoints, every one keyed by key is removed. With exactly one, its key is
	 * blanked whatever it held and the endpoint is kept. With none, iterator().next() throws.
	 */
	public final void removeKey(String key) {
		if (this.endpoints.size() > 1) {
			Iterator<Endpoint> it = this.endpoints.iterator();
			while (it.hasNext()) {
				Endpoint endpoint = it.next();
				if (endpoint.key.equals(key)) {
					it.remove();
				}
			}
			return;
		}
		this.endpoints.iterator().next().key = "";
	}

	/**
	 * An inner class with a mutable key, which Peripheral rewrites in setReceiveSysex and
	 * removeKey.
	 */
	public final class Endpoint {
		public String key;
		boolean receiveEnabled;
		boolean sendEnabled;

		/**
		 * Endpoints added for a newly seen source start with sending and receiving on.
		 */
		public Endpoint(String key) {
			this.key = key;
			this.sendEnabled = true;
			this.receiveEnabled = true;
		}

		public Endpoint(String key, boolean send, boolean receive) {
			this.key = key;
			this.sendEnabled = send;
			this.receiveEnabled = receive;
		}

		public final boolean matchesKey(String key) {
			if (this.key.equals(key)) {
				return true;
			}
			return false;
		}
	}
}
