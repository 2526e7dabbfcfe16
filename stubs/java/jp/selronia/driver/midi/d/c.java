// Stand-in for the USB MIDI driver, which no registry serves: a small working driver over
// android.hardware.usb with only the members that MidiController uses. It opens the MIDI
// streaming interfaces of the devices that its watcher accepts and hands whole SysEx messages on.
package jp.selronia.driver.midi.d;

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

public abstract class c {
    // started
    public boolean b_3;
    // attached devices, input devices and output devices
    public Set c;
    public Set d_3;
    public Set e;
    public a_2 f;
    public b g;
    public jp.selronia.driver.midi.a.a_2 h;
    public final Context i;

    private final Map<UsbDevice, UsbDeviceConnection> connections = new HashMap<UsbDevice, UsbDeviceConnection>();

    public c(Context context) {
        i = context;
    }

    /**
     * Told of an accepted device: opens its MIDI streaming interfaces (audio class 1, subclass 3).
     */
    public final class a_2 {
        public final synchronized void a(UsbManager manager, UsbDevice device) {
            UsbDeviceConnection connection = manager.openDevice(device);
            if (connection == null || c == null) {
                return;
            }
            connections.put(device, connection);
            c.add(device);
            c.this.a(device);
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
                        jp.selronia.driver.midi.a.b input = new jp.selronia.driver.midi.a.b(c.this, device, usbInterface, connection, endpoint);
                        d_3.add(input);
                        c.this.a(input);
                        input.start();
                    } else {
                        jp.selronia.driver.midi.a.c output = new jp.selronia.driver.midi.a.c(device, usbInterface, connection, endpoint);
                        c.this.e.add(output);
                        c.this.a(output);
                    }
                }
            }
        }
    }

    /**
     * Told of a device that went away: its outputs, inputs and the device itself are detached.
     */
    public final class b {
        public final void a(UsbDevice device) {
            synchronized (f) {
                if (c == null || !c.remove(device)) {
                    return;
                }
                for (Object output : new ArrayList<Object>(e)) {
                    if (((jp.selronia.driver.midi.a.c) output).a.equals(device)) {
                        e.remove(output);
                        c.this.b((jp.selronia.driver.midi.a.c) output);
                    }
                }
                for (Object input : new ArrayList<Object>(d_3)) {
                    if (((jp.selronia.driver.midi.a.b) input).a.equals(device)) {
                        ((jp.selronia.driver.midi.a.b) input).stop();
                        d_3.remove(input);
                        c.this.b((jp.selronia.driver.midi.a.b) input);
                    }
                }
                c.this.b(device);
                UsbDeviceConnection connection = connections.remove(device);
                if (connection != null) {
                    connection.close();
                }
            }
        }
    }

    // device, input and output attached
    public abstract void a(UsbDevice usbDevice);

    public abstract void a(jp.selronia.driver.midi.a.b input);

    public abstract void a(jp.selronia.driver.midi.a.c output);

    // device, input and output detached
    public abstract void b(UsbDevice usbDevice);

    public abstract void b(jp.selronia.driver.midi.a.b input);

    public abstract void b(jp.selronia.driver.midi.a.c output);

    // a whole SysEx message received on a cable
    public abstract void b(jp.selronia.driver.midi.a.b input, int cable, byte[] sysex);

    // Other kinds of MIDI message, which this stand-in does not deliver.
    public abstract void a(jp.selronia.driver.midi.a.b input, int value);

    public abstract void a(jp.selronia.driver.midi.a.b input, int value1, int value2);

    public abstract void a(jp.selronia.driver.midi.a.b input, int value1, int value2, int value3);

    public abstract void a(jp.selronia.driver.midi.a.b input, int value1, int value2, int value3, int value4);

    public abstract void a(jp.selronia.driver.midi.a.b input, int cable, byte[] sysex);

    public abstract void b(jp.selronia.driver.midi.a.b input, int value);

    public abstract void b(jp.selronia.driver.midi.a.b input, int value1, int value2);

    public abstract void b(jp.selronia.driver.midi.a.b input, int value1, int value2, int value3);

    public abstract void b(jp.selronia.driver.midi.a.b input, int value1, int value2, int value3, int value4);

    public abstract void c(jp.selronia.driver.midi.a.b input, int value);

    public abstract void c(jp.selronia.driver.midi.a.b input, int value1, int value2);

    public abstract void c(jp.selronia.driver.midi.a.b input, int value1, int value2, int value3);

    public abstract void c(jp.selronia.driver.midi.a.b input, int value1, int value2, int value3, int value4);

    public abstract void d(jp.selronia.driver.midi.a.b input, int value);

    public abstract void d(jp.selronia.driver.midi.a.b input, int value1, int value2);

    public abstract void d(jp.selronia.driver.midi.a.b input, int value1, int value2, int value3, int value4);

    public abstract void e(jp.selronia.driver.midi.a.b input, int value);

    public abstract void e(jp.selronia.driver.midi.a.b input, int value1, int value2, int value3, int value4);

    public abstract void f(jp.selronia.driver.midi.a.b input, int value);

    public abstract void f(jp.selronia.driver.midi.a.b input, int value1, int value2, int value3, int value4);

    public abstract void g(jp.selronia.driver.midi.a.b input, int value);
}
