// Stand-in for the USB MIDI driver's output device (see UsbMidiDriver.java): sends a SysEx message as
// USB-MIDI event packets on a bulk OUT endpoint.
package jp.selronia.driver.midi.device;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

public final class MidiOutputDevice {
    public final UsbDevice usbDevice;
    public final UsbInterface usbInterface;
    // the open connection, which the host's unit stand-in answers on
    public final UsbDeviceConnection connection;
    private final UsbEndpoint endpoint;

    public MidiOutputDevice(UsbDevice device, UsbInterface usbInterface, UsbDeviceConnection connection, UsbEndpoint endpoint) {
        this.usbDevice = device;
        this.usbInterface = usbInterface;
        this.connection = connection;
        this.endpoint = endpoint;
    }

    /**
     * Three bytes a packet on cable 0: code index 4 while more follow, then 5, 6 or 7 for a last
     * packet of one, two or three bytes.
     */
    public final synchronized void sendMidiSystemExclusive(byte[] sysex) {
        byte[] packets = new byte[(sysex.length + 2) / 3 * 4];
        for (int i = 0, p = 0; i < sysex.length; i += 3, p += 4) {
            int count = Math.min(3, sysex.length - i);
            packets[p] = (byte) (i + count < sysex.length ? 4 : 4 + count);
            System.arraycopy(sysex, i, packets, p + 1, count);
        }
        int chunk = Math.max(4, endpoint.getMaxPacketSize() / 4 * 4);
        for (int offset = 0; offset < packets.length; offset += chunk) {
            connection.bulkTransfer(endpoint, packets, offset, Math.min(chunk, packets.length - offset), 1000);
        }
    }
}
