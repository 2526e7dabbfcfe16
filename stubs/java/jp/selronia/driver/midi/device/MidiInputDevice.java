// Stand-in for the USB MIDI driver's input device (see UsbMidiDriver.java): reads USB-MIDI event packets
// from a bulk IN endpoint and hands each whole SysEx message to the driver.
package jp.selronia.driver.midi.device;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import jp.selronia.driver.midi.util.UsbMidiDriver;

public final class MidiInputDevice {
    public final UsbDevice usbDevice;
    public final UsbInterface usbInterface;
    private final UsbMidiDriver driver;
    private final UsbDeviceConnection connection;
    private final UsbEndpoint endpoint;
    private final ByteArrayOutputStream[] sysex = new ByteArrayOutputStream[16];
    private volatile boolean running;
    private UsbRequest request;

    public MidiInputDevice(UsbMidiDriver driver, UsbDevice device, UsbInterface usbInterface, UsbDeviceConnection connection, UsbEndpoint endpoint) {
        this.usbDevice = device;
        this.usbInterface = usbInterface;
        this.driver = driver;
        this.connection = connection;
        this.endpoint = endpoint;
    }

    public void start() {
        running = true;
        request = new UsbRequest();
        request.initialize(connection, endpoint);
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                read();
            }
        }, "usb-midi-in");
        reader.setDaemon(true);
        reader.start();
    }

    public void stop() {
        running = false;
        request.cancel();
    }

    private void read() {
        ByteBuffer buffer = ByteBuffer.allocate(Math.max(endpoint.getMaxPacketSize(), 64));
        while (running) {
            buffer.clear();
            if (!request.queue(buffer) || connection.requestWait() == null || !running) {
                return;
            }
            byte[] data = new byte[buffer.position()];
            buffer.flip();
            buffer.get(data);
            for (int i = 0; i + 3 < data.length; i += 4) {
                packet(data[i], data[i + 1], data[i + 2], data[i + 3]);
            }
        }
    }

    /**
     * One USB-MIDI event packet: cable and code index, then three MIDI bytes. Code index 4
     * starts or continues a SysEx message, 5, 6 and 7 end it with one, two or three bytes.
     */
    void packet(byte header, byte midi1, byte midi2, byte midi3) {
        int cable = (header >> 4) & 0x0f;
        int codeIndex = header & 0x0f;
        // Packets whose code index is outside 4 to 7 are dropped here, so this stub hands the
        // driver only SysEx messages and never channel or other MIDI messages, which a full USB
        // MIDI driver passes on as well.
        if (codeIndex < 4 || codeIndex > 7) {
            return;
        }
        if (sysex[cable] == null) {
            sysex[cable] = new ByteArrayOutputStream();
        }
        ByteArrayOutputStream message = sysex[cable];
        int count = codeIndex == 4 ? 3 : codeIndex - 4;
        byte[] bytes = {midi1, midi2, midi3};
        message.write(bytes, 0, count);
        if (codeIndex != 4) {
            sysex[cable] = null;
            driver.onMidiSystemExclusive(this, cable, message.toByteArray());
        }
    }
}
