// Stand-in for the USB MIDI driver, which no registry serves: a small working driver over
// android.hardware.usb with only the members that MidiController uses. It opens the MIDI
// streaming interfaces of the devices that its watcher accepts and hands whole SysEx messages on.
package jp.selronia.driver.midi.util;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import jp.selronia.driver.midi.device.MidiInputDevice;
import jp.selronia.driver.midi.device.MidiOutputDevice;

public abstract class UsbMidiDriver {
    /**
     * This stub has no open() or close(), so the sets, both listeners and the watcher stay null
     * until the user of the class assigns them, and onDeviceAttached does nothing while devices is
     * null. In the full driver, open() creates them.
     */
    public boolean started;
    public Set devices;
    public Set inputDevices;
    public Set outputDevices;
    public AttachListener attachListener;
    public DetachListener detachListener;
    public MidiDeviceWatcher watcher;
    public final Context context;

    private final Map<UsbDevice, UsbDeviceConnection> connections = new HashMap<UsbDevice, UsbDeviceConnection>();

    public UsbMidiDriver(Context context) {
        this.context = context;
    }

    /**
     * Told of an accepted device: opens its MIDI streaming interfaces (audio class 1, subclass 3).
     */
    public final class AttachListener {
        public final synchronized void onDeviceAttached(UsbManager manager, UsbDevice device) {
            UsbDeviceConnection connection = manager.openDevice(device);
            if (connection == null || devices == null) {
                return;
            }
            connections.put(device, connection);
            devices.add(device);
            UsbMidiDriver.this.onDeviceAttached(device);
            for (int index = 0; index < device.getInterfaceCount(); index++) {
                UsbInterface usbInterface = device.getInterface(index);
                if (usbInterface.getInterfaceClass() != UsbConstants.USB_CLASS_AUDIO || usbInterface.getInterfaceSubclass() != 3
                        || !connection.claimInterface(usbInterface, true)) {
                    continue;
                }
                for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                    UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                    if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        continue;
                    }
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        MidiInputDevice input = new MidiInputDevice(UsbMidiDriver.this, device, usbInterface, connection, endpoint);
                        inputDevices.add(input);
                        onMidiInputDeviceAttached(input);
                        input.start();
                    } else {
                        MidiOutputDevice output = new MidiOutputDevice(device, usbInterface, connection, endpoint);
                        outputDevices.add(output);
                        onMidiOutputDeviceAttached(output);
                    }
                }
            }
        }
    }

    /**
     * Told of a device that went away: its outputs, inputs and the device itself are detached.
     */
    public final class DetachListener {
        public final void onDeviceDetached(UsbDevice device) {
            synchronized (attachListener) {
                if (devices == null || !devices.remove(device)) {
                    return;
                }
                for (Object output : new ArrayList<Object>(outputDevices)) {
                    if (((MidiOutputDevice) output).usbDevice.equals(device)) {
                        outputDevices.remove(output);
                        onMidiOutputDeviceDetached((MidiOutputDevice) output);
                    }
                }
                for (Object input : new ArrayList<Object>(inputDevices)) {
                    if (((MidiInputDevice) input).usbDevice.equals(device)) {
                        ((MidiInputDevice) input).stop();
                        inputDevices.remove(input);
                        onMidiInputDeviceDetached((MidiInputDevice) input);
                    }
                }
                UsbMidiDriver.this.onDeviceDetached(device);
                UsbDeviceConnection connection = connections.remove(device);
                if (connection != null) {
                    connection.close();
                }
            }
        }
    }

    public abstract void onDeviceAttached(UsbDevice usbDevice);

    public abstract void onMidiInputDeviceAttached(MidiInputDevice input);

    public abstract void onMidiOutputDeviceAttached(MidiOutputDevice output);

    public abstract void onDeviceDetached(UsbDevice usbDevice);

    public abstract void onMidiInputDeviceDetached(MidiInputDevice input);

    public abstract void onMidiOutputDeviceDetached(MidiOutputDevice output);

    // a whole SysEx message received on a cable
    public abstract void onMidiSystemExclusive(MidiInputDevice input, int cable, byte[] sysex);

    // Other kinds of MIDI message, which this stand-in does not deliver.
    public abstract void a(MidiInputDevice input, int value);

    public abstract void a(MidiInputDevice input, int value1, int value2);

    public abstract void a(MidiInputDevice input, int value1, int value2, int value3);

    public abstract void a(MidiInputDevice input, int value1, int value2, int value3, int value4);

    public abstract void a(MidiInputDevice input, int cable, byte[] sysex);

    public abstract void b(MidiInputDevice input, int value);

    public abstract void b(MidiInputDevice input, int value1, int value2);

    public abstract void b(MidiInputDevice input, int value1, int value2, int value3);

    public abstract void b(MidiInputDevice input, int value1, int value2, int value3, int value4);

    public abstract void c(MidiInputDevice input, int value);

    public abstract void c(MidiInputDevice input, int value1, int value2);

    public abstract void c(MidiInputDevice input, int value1, int value2, int value3);

    public abstract void c(MidiInputDevice input, int value1, int value2, int value3, int value4);

    public abstract void d(MidiInputDevice input, int value);

    public abstract void d(MidiInputDevice input, int value1, int value2);

    public abstract void d(MidiInputDevice input, int value1, int value2, int value3, int value4);

    public abstract void e(MidiInputDevice input, int value);

    public abstract void e(MidiInputDevice input, int value1, int value2, int value3, int value4);

    public abstract void f(MidiInputDevice input, int value);

    public abstract void f(MidiInputDevice input, int value1, int value2, int value3, int value4);

    public abstract void g(MidiInputDevice input, int value);
}
