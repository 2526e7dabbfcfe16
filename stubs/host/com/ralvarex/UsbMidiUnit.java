// Stand-in for the effects unit on the USB cable (host side, for tests and runs; not app code):
// a USB MIDI device attached to Robolectric's UsbManager that answers the app as the unit does.
// It answers the identity request with its identity (manufacturer 00 01 38, family 74) and each
// other SysEx message with the answer that its user chose: received, not received, out of sync,
// or a short refusal.
package com.ralvarex;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.List;

public final class UsbMidiUnit {
    public static final byte RECEIVED = 0x01;
    public static final byte NOT_RECEIVED = 0x02;
    public static final byte OUT_OF_SYNC = 0x09;
    public static final byte REFUSE = -1;

    private static final byte[] IDENTITY_REQUEST = {(byte) 0xF0, 0x7E, 0x7F, 0x06, 0x01, (byte) 0xF7};

    public final UsbDevice device;
    // the SysEx messages that the app sent, identity requests included
    public final List<byte[]> received = Collections.synchronizedList(new ArrayList<byte[]>());
    public volatile byte answer = RECEIVED;
    private final UsbManager manager;

    public UsbMidiUnit(UsbManager manager) {
        this.manager = manager;
        UsbInterface midi = new UsbInterface(1, 0, "MIDI", UsbConstants.USB_CLASS_AUDIO, 3, 0);
        midi.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "MIDI", 0x80, 50);
        configuration.setInterfaces(new UsbInterface[]{midi});
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0582, 0x0100, 0, 0, 0, "Unit", "Vocal unit", "1.0",
                new UsbConfiguration[]{configuration}, "1", false, false, true, false, false).build(new IUsbSerialReader.Default());
    }

    /** Plugs the unit in, permitted, and answers the app once its driver has opened it. */
    public void plugIn(MidiController controller) throws InterruptedException {
        shadowOf(manager).addOrUpdateUsbDevice(device, true);
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            try {
                for (jp.selronia.driver.midi.device.MidiOutputDevice output : controller.pendingDevices) {
                    if (output.usbDevice.equals(device)) {
                        listen(output.connection);
                        return;
                    }
                }
            } catch (ConcurrentModificationException addedMeanwhile) {
                // the driver is still attaching: look again
            }
            Thread.sleep(20);
        }
        throw new IllegalStateException("the app did not open the unit");
    }

    public void unplug() {
        shadowOf(manager).removeUsbDevice(device);
    }

    private void listen(final UsbDeviceConnection connection) {
        final InputStream fromApp = shadowOf(connection).getOutgoingDataStream();
        Thread unit = new Thread(new Runnable() {
            @Override
            public void run() {
                ByteArrayOutputStream message = new ByteArrayOutputStream();
                byte[] packet = new byte[4];
                try {
                    while (readFully(fromApp, packet)) {
                        // The cable number in the high nibble is ignored, so SysEx on any cable
                        // joins one buffer; USB-MIDI keeps each cable's stream apart.
                        int codeIndex = packet[0] & 0x0f;
                        if (codeIndex < 4 || codeIndex > 7) {
                            continue;
                        }
                        message.write(packet, 1, codeIndex == 4 ? 3 : codeIndex - 4);
                        if (codeIndex != 4) {
                            byte[] sysex = message.toByteArray();
                            message.reset();
                            received.add(sysex);
                            shadowOf(connection).writeIncomingData(packets(reply(sysex)));
                        }
                    }
                } catch (IOException e) {
                    // unplugged
                }
            }
        }, "usb-midi-unit");
        unit.setDaemon(true);
        unit.start();
    }

    private byte[] reply(byte[] sysex) {
        // Only the request sent to all devices (7F) counts as one here; a request naming a device
        // ID gets the chosen answer instead.
        if (Arrays.equals(sysex, IDENTITY_REQUEST)) {
            return new byte[]{(byte) 0xF0, 0x7E, 0x00, 0x06, 0x02, 0x00, 0x01, 0x38, 0x74, 0x00, 0x00, 0x00, 0x01, (byte) 0xF7};
        }
        if (answer == REFUSE) {
            return new byte[]{(byte) 0xF0, 0x00, 0x01, 0x38, 0x00, 0x74, 0x7F, (byte) 0xF7};
        }
        return new byte[]{(byte) 0xF0, 0x00, 0x01, 0x38, 0x00, 0x74, 0x34, answer, 0x00, 0x00, (byte) 0xF7};
    }

    /** USB-MIDI event packets on cable 0, padded with empty packets to whole 64-byte transfers. */
    static byte[] packets(byte[] sysex) {
        int length = (sysex.length + 2) / 3 * 4;
        byte[] packets = new byte[(length + 63) / 64 * 64];
        for (int i = 0, p = 0; i < sysex.length; i += 3, p += 4) {
            int count = Math.min(3, sysex.length - i);
            packets[p] = (byte) (i + count < sysex.length ? 4 : 4 + count);
            System.arraycopy(sysex, i, packets, p + 1, count);
        }
        return packets;
    }

    private static boolean readFully(InputStream in, byte[] buffer) throws IOException {
        for (int read = 0; read < buffer.length; ) {
            int count = in.read(buffer, read, buffer.length - read);
            if (count < 0) {
                return false;
            }
            read += count;
        }
        return true;
    }
}
