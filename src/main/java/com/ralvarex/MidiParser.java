/*
 * Parses raw MIDI byte streams through one shared instance, keeping an independent state for each
 * source key. MidiController adds a source per USB device, gates input on its active flag and
 * feeds bytes through handleByte or handleBytes. Status bytes update the running status, clock
 * counting and SysEx framing. SysEx data bytes are collected in the source's SysexBuffer, while
 * channel-message data bytes are only counted.
 */
package com.ralvarex;

import java.util.HashMap;
import java.util.Map;

public final class MidiParser {
	String tag = "MidiStatus";
	Map<String, SourceState> sources;

	private static MidiParser instance;
	PeripheralListener listener;

	private MidiParser() {
		this.sources = new HashMap<String, SourceState>();
	}

	/**
	 * Lazily creates the single instance; it is synchronized so that concurrent first calls get
	 * the same object.
	 */
	public static synchronized MidiParser getInstance() {
		if (instance == null) {
			instance = new MidiParser();
		}
		return instance ;
	}

	public final int getCount() {
		return this.sources.size();
	}

	// Feeds one byte of a source's MIDI stream into that source's parser state
	public final void handleByte(byte data, String key) {
		boolean handleByte = true;
		// The key must already have been added with addSource, because the state is used without a
		// null check.
		SourceState source = this.sources.get(key);
		if ((data & 128) != 0) {
			// -8 is 0xF8, the MIDI timing clock, and clockCount wraps from 24 back to 0.
			if (data == (byte) -8) {
				source.clockCount++;
				if (source.clockCount == 24) {
					source.clockCount = 0;
				}
				// A pending start or continue takes effect on the next clock. After 0xFA sets
				// clockCount to 23, the next clock takes it to 24, which wraps to 0, sets
				// sysexPending and moves the status into lastStatus.
				if (source.pendingStatus != 0) {
					source.sysexPending = true;
					source.lastStatus = source.pendingStatus;
					source.pendingStatus = 0;
				}
			} else if (data == (byte) -6 || data == (byte) -5) {
				source.pendingStatus = data;
				source.clockCount = 23;
			} else if (data == (byte) -4) {
				source.sysexPending = false;
				source.lastStatus = data;
			} else if (data <= (byte) -9) {
				// Covers 0x80 to 0xF7; 0xF9, 0xFD, 0xFE and 0xFF match no branch and are ignored.
				// Any such status byte ends an open SysEx: 0xF7 processes the buffer and any other
				// byte finishes it.
				if (source.runningStatus == (byte) -16) {
					if (data == (byte) -9) {
						source.sysexBuffer.handleEvent(SysexBuffer.Action.PROCESS, key);
					} else {
						source.sysexBuffer.handleEvent(SysexBuffer.Action.FINISH, key);
					}
				}
				// Channel status bytes 0x80 to 0xEF become the running status with no data bytes
				// seen yet. 0xF0 resets the SysEx buffer and starts collecting, and 0xF1 to 0xF7
				// clear the running status.
				if (data < (byte) -16) {
					source.runningStatus = data;
					source.dataCount = (byte) 0;
				} else if (data == (byte) -16) {
					source.runningStatus = (byte) 0;
					source.dataCount = (byte) 0;
					source.sysexBuffer.handleEvent(SysexBuffer.Action.RESET, key);
					source.runningStatus = data;
				} else {
					source.runningStatus = (byte) 0;
				}
			}
		} else {
			// Inside a SysEx, data bytes go to the buffer. In HEADER state the header is parsed
			// once index reaches length, and in MATCHED or SYSEX state a byte past length switches
			// the buffer to IDLE. A byte that arrives while the buffer is IDLE clears the running
			// status instead of returning.
			if (source.runningStatus == (byte) -16) {
				SysexBuffer sysexBuffer = source.sysexBuffer;
				if (sysexBuffer.state == SysexBuffer.State.IDLE) {
					handleByte = false;
				} else if (sysexBuffer.state == SysexBuffer.State.HEADER) {
					if (sysexBuffer.index < sysexBuffer.length) {
						sysexBuffer.buffer.add(sysexBuffer.index++, Byte.valueOf(data));
					}
					if (sysexBuffer.index == sysexBuffer.length) {
						sysexBuffer.parseHeader();
					}
				} else if (sysexBuffer.state == SysexBuffer.State.MATCHED || sysexBuffer.state == SysexBuffer.State.SYSEX) {
					if (sysexBuffer.index < sysexBuffer.length) {
						sysexBuffer.buffer.add(sysexBuffer.index++, Byte.valueOf(data));
					} else {
						sysexBuffer.state = SysexBuffer.State.IDLE;
					}
				}
				if (handleByte) {
					return;
				}
			} else if (source.runningStatus != (byte) 0) {
				// Masking drops the channel nibble: 0x93, held as -109, masked with -16 gives -112
				// and takes the note-on branch.
				int status = source.runningStatus & -16;
				if (status == -80) {
					// Two-byte messages keep the first data byte and reset the count on the
					// second, so running status accepts repeated pairs without a new status byte.
					if (source.dataCount == (byte) 0) {
						source.dataByte = data;
						source.dataCount = (byte) 1;
						return;
					}
					source.dataCount = (byte) 0;
					return;
				} else if (status == -64 || status == -48) {
					// Program change and channel pressure data bytes are ignored, and the running
					// status is kept.
					return;
				} else if (status == -112) {
					if (source.dataCount == (byte) 0) {
						source.dataByte = data;
						source.dataCount = (byte) 1;
						return;
					}
					source.dataCount = (byte) 0;
					return;
				} else if (status == -128) {
					if (source.dataCount == (byte) 0) {
						source.dataByte = data;
						source.dataCount = (byte) 1;
						return;
					}
					source.dataCount = (byte) 0;
					return;
				} else if (status == -32) {
					if (source.dataCount == (byte) 0) {
						source.dataByte = data;
						source.dataCount = (byte) 1;
						return;
					}
					source.dataCount = (byte) 0;
					return;
				}
			} else {
				// Data bytes that arrive with no running status are dropped.
				return;
			}
			// Reached for a data byte while the SysEx buffer is IDLE, or under a 0xA0-range
			// running status, which no branch handles.
			source.runningStatus = (byte) 0;
		}
	}

	public final void setActive(String key, boolean enabled) {
		// The key must already be a source, or the field access fails.
		this.sources.get(key).active = enabled;
	}

	public final void handleBytes(byte[] array, String key) {
		for (byte b : array) {
			handleByte(b, key);
		}
	}

	public final boolean isCurrentActive(String key) {
		SourceState source = this.sources.get(key);
		return source.active;
	}

	public final boolean isEnabled(String key) {
		return this.sources.get(key).active;
	}

	public final void addSource(String key) {
		// Replaces any state already held under the key. A fresh source is inactive, so
		// MidiController's gated callbacks ignore it until setActive turns it on.
		this.sources.put(key, new SourceState());

		SourceState source = this.sources.get(key);
		if (this.listener != null) {
			SysexBuffer.setListener(this.listener);
			source.key = key;
		}
		source.active = isCurrentActive(key);
	}

	@Override
	public final Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	/**
	 * Each source owns its own SysexBuffer, built with bufferSize 1024, so streams from different
	 * devices do not mix.
	 */
	private static final class SourceState {
		protected String key;
		protected int pendingStatus;
		protected int runningStatus;
		protected int lastStatus;
		protected int clockCount;
		protected boolean sysexPending;
		protected byte dataCount;
		protected byte dataByte;
		protected SysexBuffer sysexBuffer;

		public boolean active;

		private int bufferSize = 1024;

		public SourceState() {
			this.sysexBuffer = new SysexBuffer(this.bufferSize);
		}
	}
}
