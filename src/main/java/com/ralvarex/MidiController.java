/*
 * Connects a USB MIDI driver to the shared MidiParser and keeps the set of Peripherals found on
 * the bus. Each attached USB device becomes a parser source keyed by its device id as a decimal
 * string, which is the same key peripheral endpoints use. Each attached output device is
 * remembered and sent the identity request. Bytes from enabled sources go to the parser, and the
 * discovery listener installed here matches the reply to a Peripheral or creates one. Detaching
 * removes the source and its endpoints, and close stops the driver and clears the shared
 * SysexBuffer templates.
 */
package com.ralvarex;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import jp.selronia.driver.midi.device.MidiInputDevice;
import jp.selronia.driver.midi.device.MidiOutputDevice;
import jp.selronia.driver.midi.util.MidiDeviceWatcher;
import jp.selronia.driver.midi.util.UsbMidiDriver;

public final class MidiController {
	byte[] identityRequest;
	/**
	 * Every peripheral discovered so far; nothing in this class removes one, only its endpoints
	 * change as devices come and go.
	 */
	public Set<Peripheral> peripherals;
	/**
	 * Scratch list for multi-value callbacks: each appends its ints, feeds them to the parser one
	 * at a time and empties the list before returning.
	 */
	ArrayList<Integer> pendingValues;
	/**
	 * Output devices currently attached, added on attach and removed on detach; sendSysexToAll
	 * writes only to these.
	 */
	Set<MidiOutputDevice> pendingDevices;
	/**
	 * Passed to a peripheral's ConnectionListener when a discovery reply arrives for a peripheral
	 * that already has one; disconnectedStatus is passed when its device detaches.
	 */
	public String connectedStatus;
	String disconnectedStatus;
	String tag;
	/**
	 * Input devices currently attached, kept in step with attach and detach under a lock on the
	 * set itself.
	 */
	Set<MidiInputDevice> usbDevices;

	/**
	 * Receives raw SysEx arrays from onMidiSystemExclusive when non-null; that callback decides
	 * which arrays are forwarded.
	 */
	public MessageListener messageListener;

	private ArrayList<Peripheral> peripheralList;
	private UsbMidiDriver usbMidiDriver;

	MidiParser parser;

	/**
	 * Sets up state, installs the discovery listener, creates the driver and starts it; close
	 * undoes the start.
	 */
	public MidiController(Context context) {
		this.tag = "MidiStatus";
		this.connectedStatus = "CONNECTED";
		this.disconnectedStatus = "DISCONNECTED";

		this.usbMidiDriver = null;
		this.usbDevices = new HashSet();

		this.pendingDevices = new HashSet();
		this.pendingValues = new ArrayList();

		// Universal SysEx identity request
		this.identityRequest = new byte[]{(byte) -16, (byte) 126, (byte) 127, (byte) 6, (byte) 1, (byte) -9};

		this.peripherals = new HashSet();
		this.peripheralList = new ArrayList();

		this.parser = MidiParser.getInstance();

		// The listener is installed before the driver exists, so addSource, which runs on each
		// device attach, always finds it non-null and hands it to SysexBuffer.
		this.parser.listener = new PeripheralListener() {
			@Override
			public final void onDiscovered(Vector value, String key) {
				// Bytes 4 to 7 of the reply identify the device. They are passed in the rotated
				// order 1, 2, 3, 0 both to the Peripheral constructor and to matches, so
				// comparisons stay consistent.
				byte byte0 = ((Byte) value.elementAt(4)).byteValue();
				byte byte1 = ((Byte) value.elementAt(5)).byteValue();
				byte byte2 = ((Byte) value.elementAt(6)).byteValue();
				byte byte3 = ((Byte) value.elementAt(7)).byteValue();
				boolean found = false;
				for (Peripheral peripheral : MidiController.this.peripherals) {
					// A known device seen on a source gains an endpoint for that key, and the
					// parser source is enabled only if that endpoint allows receiving.
					if (peripheral.matches(byte1, byte2, byte3, byte0)) {
						peripheral.setReceiveSysex(key);
						MidiController.this.parser.setActive(key, peripheral.canReceive(key));
						found = true;
						if (peripheral.isConnected()) {
							peripheral.output.onStatusChanged(MidiController.this.connectedStatus);
						}
					}
				}
				// For an unknown device, the constructor has already added an endpoint for a
				// non-empty key, so setReceiveSysex leaves it alone. setCommunication then
				// disables sending and receiving and marks the source inactive until something
				// enables it.
				if (!found) {
					Peripheral peripheral2 = new Peripheral(byte1, byte2, byte3, byte0, key);
					peripheral2.setReceiveSysex(key);
					peripheral2.setCommunication(false, false);
					MidiController.this.peripherals.add(peripheral2);
				}
			}
		};

		this.usbMidiDriver = new UsbMidiDriver(context) {
			@Override
			public final void onDeviceAttached(UsbDevice usbDevice) {
				// Registers the parser source before any bytes from this device arrive, because
				// handleByte and isEnabled look the source up by this key.
				MidiController.this.parser.addSource(Integer.toString(usbDevice.getDeviceId()));
			}

			@Override
			public final void onMidiInputDeviceAttached(MidiInputDevice usbMidiDevice) {
				synchronized (MidiController.this.usbDevices) {
					MidiController.this.usbDevices.add(usbMidiDevice);
				}
			}

			// Callbacks with an empty body drop their event, so nothing reaches the parser for
			// them.
			@Override
			public final void a(MidiInputDevice usbMidiDevice, int channel) {
			}

			@Override
			public final void a(MidiInputDevice usbMidiDevice, int channel, int pressure) {
			}

			@Override
			public final void a(MidiInputDevice usbMidiDevice, int channel, int note, int velocity) {
				// Integer.byteValue keeps only the low 8 bits, so a status value such as 144
				// reaches the parser as the byte -112.
				MidiController.this.pendingValues.addAll(Arrays.asList(channel, note, velocity));
				if (MidiController.this.parser.isEnabled(Integer.toString(usbMidiDevice.usbDevice.getDeviceId()))) {
					for (Integer num : MidiController.this.pendingValues) {
						MidiController.this.parser.handleByte(num.byteValue(), Integer.toString(usbMidiDevice.usbDevice.getDeviceId()));
					}
				}
				MidiController.this.pendingValues.clear();
			}

			@Override
			public final void a(MidiInputDevice usbMidiDevice, int cable, int codeIndexNumber, int note, int velocity) {
			}

			@Override
			public final void a(MidiInputDevice usbMidiDevice, int cable, byte[] sysex) {
				if (MidiController.this.parser.isEnabled(Integer.toString(usbMidiDevice.usbDevice.getDeviceId()))) {
					MidiController.this.parser.handleBytes(sysex, Integer.toString(usbMidiDevice.usbDevice.getDeviceId()));
				}
			}

			@Override
			public final void onMidiOutputDeviceAttached(MidiOutputDevice outputUsbMidiDevice) {
				// The lock on pendingDevices keeps sendSysexToAll from iterating while it changes.
				synchronized (MidiController.this.pendingDevices) {
					MidiController.this.pendingDevices.add(outputUsbMidiDevice);
				}
				// The reply to this request comes back through the input callbacks into the
				// parser, which is how onDiscovered learns of the device.
				outputUsbMidiDevice.sendMidiSystemExclusive(MidiController.this.identityRequest);

			}

			@Override
			public final void onDeviceDetached(UsbDevice usbDevice) {
				MidiParser parser = MidiController.this.parser;
				String deviceId = Integer.toString(usbDevice.getDeviceId());
				// The source is removed from the parser map directly, so later lookups by this key
				// return null.
				parser.sources.remove(deviceId);
				String removedId = Integer.toString(usbDevice.getDeviceId());

				for (Peripheral peripheral : MidiController.this.peripherals) {
					// Each peripheral routed to the removed id is told it is disconnected if it
					// has a listener, and then loses that endpoint. A peripheral with a single
					// endpoint keeps it, with an empty key.
					if (peripheral.isRoutedTo(removedId)) {
						if (peripheral.isConnected()) {
							peripheral.output.onStatusChanged(MidiController.this.disconnectedStatus);
						}
						peripheral.removeKey(removedId);
					}
				}
			}

			@Override
			public final void onMidiInputDeviceDetached(MidiInputDevice usbMidiDevice) {
				synchronized (MidiController.this.usbDevices) {
					MidiController.this.usbDevices.remove(usbMidiDevice);
				}
			}

			// Single-value callbacks pass their value to the parser, cast to byte, only while the
			// source is enabled.
			@Override
			public final void b(MidiInputDevice usbMidiDevice, int channel) {
				if (MidiController.this.parser.isEnabled(Integer.toString(usbMidiDevice.usbDevice.getDeviceId()))) {
					MidiController.this.parser.handleByte((byte) channel, Integer.toString(usbMidiDevice.usbDevice.getDeviceId()));
				}
			}

			@Override
			public final void b(MidiInputDevice usbMidiDevice, int channel, int pressure) {
			}

			@Override
			public final void b(MidiInputDevice usbMidiDevice, int channel, int note, int velocity) {
				MidiController.this.pendingValues.addAll(Arrays.asList(channel, note, velocity));
				if (MidiController.this.parser.isEnabled(Integer.toString(usbMidiDevice.usbDevice.getDeviceId()))) {
					for (Integer num : MidiController.this.pendingValues) {
						MidiController.this.parser.handleByte(num.byteValue(), Integer.toString(usbMidiDevice.usbDevice.getDeviceId()));
					}
				}
				MidiController.this.pendingValues.clear();
			}

			@Override
			public final void b(MidiInputDevice usbMidiDevice, int channel, int note, int velocity, int paramA) {
				MidiController.this.pendingValues.addAll(Arrays.asList(channel, note, velocity, paramA));
				// pending values are only flushed while the source is enabled, and cleared either way
				if (MidiController.this.parser.isEnabled(Integer.toString(usbMidiDevice.usbDevice.getDeviceId()))) {
					for (Integer num : MidiController.this.pendingValues) {
						MidiController.this.parser.handleByte(num.byteValue(), Integer.toString(usbMidiDevice.usbDevice.getDeviceId()));
					}
				}
				MidiController.this.pendingValues.clear();
			}

			@Override
			public final void onMidiSystemExclusive(MidiInputDevice usbMidiDevice, int cable, byte[] sysexArray) {
				// The listener gets a Vector holding the whole array as its single element. A
				// message framed by 0xF0 and 0xF7 is forwarded only when it is shorter than 11
				// bytes, so a 6-byte message passes and a 15-byte one does not. Unframed arrays
				// are always forwarded, and the array must be non-empty.
				if (MidiController.this.messageListener != null) {
					Vector vector = new Vector(sysexArray.length);
					vector.add(sysexArray);
					if (sysexArray[0] == (byte) -16 && sysexArray[sysexArray.length - 1] == (byte) -9) {
						if (sysexArray.length < 11) {
							MidiController.this.messageListener.onMessage(vector);
						}
					} else {
						MidiController.this.messageListener.onMessage(vector);
					}
				}
				// Unlike the other input callbacks, this one feeds the parser without checking
				// whether the source is enabled.
				MidiController.this.parser.handleBytes(sysexArray, Integer.toString(usbMidiDevice.usbDevice.getDeviceId()));
			}

			@Override
			public final void onMidiOutputDeviceDetached(MidiOutputDevice usbMidiDevice) {
				synchronized (MidiController.this.pendingDevices) {
					MidiController.this.pendingDevices.remove(usbMidiDevice);
				}
			}

			@Override
			public final void c(MidiInputDevice usbMidiDevice, int byteValue) {
				if (MidiController.this.parser.isEnabled(Integer.toString(usbMidiDevice.usbDevice.getDeviceId()))) {
					MidiController.this.parser.handleByte((byte) byteValue, Integer.toString(usbMidiDevice.usbDevice.getDeviceId()));
				}
			}

			@Override
			public final void c(MidiInputDevice usbMidiDevice, int byteValue, int positionLSB) {
			}

			@Override
			public final void c(MidiInputDevice usbMidiDevice, int cable, int dataByte1, int dataByte2) {
				MidiController.this.pendingValues.addAll(Arrays.asList(cable, dataByte1, dataByte2));
				if (MidiController.this.parser.isEnabled(Integer.toString(usbMidiDevice.usbDevice.getDeviceId()))) {
					for (Integer num : MidiController.this.pendingValues) {
						MidiController.this.parser.handleByte(num.byteValue(), Integer.toString(usbMidiDevice.usbDevice.getDeviceId()));
					}
				}
				MidiController.this.pendingValues.clear();
			}

			@Override
			public final void c(MidiInputDevice usbMidiDevice, int cable, int dataByte1, int dataByte2, int dataByte3) {
				MidiController.this.pendingValues.addAll(Arrays.asList(cable, dataByte1, dataByte2, dataByte3));
				if (MidiController.this.parser.isEnabled(Integer.toString(usbMidiDevice.usbDevice.getDeviceId()))) {
					for (Integer num : MidiController.this.pendingValues) {
						MidiController.this.parser.handleByte(num.byteValue(), Integer.toString(usbMidiDevice.usbDevice.getDeviceId()));
					}
				}
				MidiController.this.pendingValues.clear();
			}

			@Override
			public final void d(MidiInputDevice usbMidiDevice, int byteValue) {
				if (MidiController.this.parser.isEnabled(Integer.toString(usbMidiDevice.usbDevice.getDeviceId()))) {
					MidiController.this.parser.handleByte((byte) byteValue, Integer.toString(usbMidiDevice.usbDevice.getDeviceId()));
				}
			}

			@Override
			public final void d(MidiInputDevice usbMidiDevice, int channel, int program) {
			}

			@Override
			public final void d(MidiInputDevice usbMidiDevice, int midiTimeCodeType, int minutes, int seconds, int frames) {
				MidiController.this.pendingValues.addAll(Arrays.asList(midiTimeCodeType, minutes, seconds, frames));
				if (MidiController.this.parser.isEnabled(Integer.toString(usbMidiDevice.usbDevice.getDeviceId()))) {
					for (Integer num : MidiController.this.pendingValues) {
						MidiController.this.parser.handleByte(num.byteValue(), Integer.toString(usbMidiDevice.usbDevice.getDeviceId()));
					}
				}
				MidiController.this.pendingValues.clear();
			}

			@Override
			public final void e(MidiInputDevice usbMidiDevice, int songPositionLSB) {
				if (MidiController.this.parser.isEnabled(Integer.toString(usbMidiDevice.usbDevice.getDeviceId()))) {
					MidiController.this.parser.handleByte((byte) songPositionLSB, Integer.toString(usbMidiDevice.usbDevice.getDeviceId()));
				}
			}

			@Override
			public final void e(MidiInputDevice usbMidiDevice, int cable, int cin, int midi1, int midi2) {
			}

			@Override
			public final void f(MidiInputDevice usbMidiDevice, int songIndex) {
				if (MidiController.this.parser.isEnabled(Integer.toString(usbMidiDevice.usbDevice.getDeviceId()))) {
					MidiController.this.parser.handleByte((byte) songIndex, Integer.toString(usbMidiDevice.usbDevice.getDeviceId()));
				}
			}

			@Override
			public final void f(MidiInputDevice usbMidiDevice, int cable, int byte1, int byte2, int byte3) {
				MidiController.this.pendingValues.addAll(Arrays.asList(cable, byte1, byte2, byte3));
				if (MidiController.this.parser.isEnabled(Integer.toString(usbMidiDevice.usbDevice.getDeviceId()))) {
					for (Integer num : MidiController.this.pendingValues) {
						MidiController.this.parser.handleByte(num.byteValue(), Integer.toString(usbMidiDevice.usbDevice.getDeviceId()));
					}
				}
				MidiController.this.pendingValues.clear();
			}

			@Override
			public final void g(MidiInputDevice usbMidiDevice, int note) {
				if (MidiController.this.parser.isEnabled(Integer.toString(usbMidiDevice.usbDevice.getDeviceId()))) {
					MidiController.this.parser.handleByte((byte) note, Integer.toString(usbMidiDevice.usbDevice.getDeviceId()));
				}
			}
		};
		// Starts the driver once; a second start is skipped while it is started.
		if (this.usbMidiDriver != null) {
			if (!usbMidiDriver.started) {
				usbMidiDriver.started = true;
				usbMidiDriver.devices = new HashSet();
				usbMidiDriver.inputDevices = new HashSet();
				usbMidiDriver.outputDevices = new HashSet();
				// The watcher reports attach and detach through the driver's own listeners, which
				// lead to the callbacks above; close stops it and resets these fields.
				UsbManager usbManager = (UsbManager) usbMidiDriver.context.getApplicationContext().getSystemService(Context.USB_SERVICE);
				usbMidiDriver.attachListener = usbMidiDriver.new AttachListener();
				usbMidiDriver.detachListener = usbMidiDriver.new DetachListener();
				usbMidiDriver.watcher = new MidiDeviceWatcher(usbMidiDriver.context.getApplicationContext(), usbManager, usbMidiDriver.attachListener, usbMidiDriver.detachListener);
			}
		}
	}

	/**
	 * Adds a template for the function to the static SysexBuffer template list, which every
	 * controller shares. Because close clears that list, functions must be registered again after
	 * a close.
	 */
	public static void registerFunction(MessageListener function) {
		SysexBuffer.templates.add(new SysexBuffer.Template(function));
	}

	/**
	 * Stops the watcher, empties and drops the driver's device sets and resets started. The
	 * SysexBuffer templates are cleared even when the driver was not started.
	 */
	public final void close() {
		if (this.usbMidiDriver != null) {
			if (usbMidiDriver.started) {
				usbMidiDriver.started = false;
				usbMidiDriver.watcher.stop();
				usbMidiDriver.watcher = null;
				if (usbMidiDriver.inputDevices != null) {
					usbMidiDriver.inputDevices.clear();
				}
				usbMidiDriver.inputDevices = null;
				if (usbMidiDriver.outputDevices != null) {
					usbMidiDriver.outputDevices.clear();
				}
				usbMidiDriver.outputDevices = null;
				if (usbMidiDriver.devices != null) {
					usbMidiDriver.devices.clear();
				}
				usbMidiDriver.devices = null;
			}
		}
		SysexBuffer.templates.clear();
	}

	/**
	 * Sends the bytes to each attached output device once for every peripheral whose endpoint for
	 * that device id allows sending; a device with no such peripheral gets nothing.
	 */
	public final void sendSysexToAll(byte[] bytes) {
		synchronized (this.pendingDevices) {
			for (MidiOutputDevice outputDevice : this.pendingDevices) {
				String deviceId = Integer.toString(outputDevice.usbDevice.getDeviceId());
				for (Peripheral peripheral : this.peripherals) {
					if (peripheral.canSend(deviceId)) {
						outputDevice.sendMidiSystemExclusive(bytes);
					}
				}
			}
		}
	}
}
