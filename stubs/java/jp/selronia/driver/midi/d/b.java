// Stand-in for the USB MIDI driver's naming helper (see d/c.java).
package jp.selronia.driver.midi.d;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

public final class b {
    // A printable name of a device's interface.
    public static String a(UsbDevice device, UsbInterface usbInterface) {
        return device.getProductName() + " (" + device.getDeviceName() + ", interface " + usbInterface.getId() + ")";
    }
}
