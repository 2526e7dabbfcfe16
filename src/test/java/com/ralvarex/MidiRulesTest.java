/*
 * Tests MIDI parsing and routing rules directly, without any app screens. Before each test, the
 * shared MidiParser singleton gets a listener that records the source key and data bytes 4 to 7.
 * Source 7 is then added and made active, and a function registered with MidiController records
 * data byte 6. SysexBuffer.templates is cleared before and after each test so no test inherits
 * another's. The asserted values show that the parser hands on only the bytes between F0 and F7.
 */
package com.ralvarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.selronia.driver.usb.filter.UsbDeviceFilter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MidiRulesTest {
    private final MidiParser parser = MidiParser.getInstance();
    private final List<String> found = new ArrayList<String>();
    private final List<Byte> results = new ArrayList<Byte>();

    /**
     * Lets tests write bytes as ints such as 0xF0; values above 0x7F wrap to negative bytes.
     */
    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    @Before
    public void source() {
        SysexBuffer.templates.clear();
        parser.listener = (value, key) -> found.add(key + ":" + value.subList(4, 8));
        parser.addSource("7");
        parser.setActive("7", true);
        MidiController.registerFunction(content -> results.add((Byte) content.elementAt(6)));
    }

    @After
    public void clear() {
        SysexBuffer.templates.clear();
    }

    @Test
    public void identityRepliesOfTwelveDataBytesFindTheDevice() {
        // The constructed buffer is discarded, so only what its constructor does matters for the
        // message that follows.
        new SysexBuffer(1024);
        parser.handleBytes(bytes(0xF0, 0x7E, 0x00, 0x06, 0x02, 0x00, 0x01, 0x38, 0x74, 0, 0, 0, 1, 0xF7), "7");
        // Of the 12 data bytes, bytes 4 to 7 are 00 01 38 74, listed in decimal as 0, 1, 56, 116.
        assertEquals(Arrays.asList("7:[0, 1, 56, 116]"), found);
        // The same reply with a 13th data byte reports nothing.
        parser.handleBytes(bytes(0xF0, 0x7E, 0x00, 0x06, 0x02, 0x00, 0x01, 0x38, 0x74, 0, 0, 0, 1, 5, 0xF7), "7");
        assertEquals(1, found.size());
    }

    @Test
    public void presetRepliesOfNineDataBytesReachTheRegisteredFunction() {
        parser.handleBytes(bytes(0xF0, 0x00, 0x01, 0x38, 0x00, 0x74, 0x34, 0x09, 0, 0, 0xF7), "7");
        // Data byte 6 of the nine is 0x09.
        assertEquals(Arrays.asList((byte) 9), results);
        // Ignored because it has only 8 data bytes.
        parser.handleBytes(bytes(0xF0, 0x00, 0x01, 0x38, 0x00, 0x74, 0x34, 0x01, 0, 0xF7), "7");
        // Ignored because data byte 5 is 0x33 where 0x34 is expected.
        parser.handleBytes(bytes(0xF0, 0x00, 0x01, 0x38, 0x00, 0x74, 0x33, 0x01, 0, 0, 0xF7), "7");
        parser.setActive("7", false);
        // Ignored because the source is inactive, so results keeps its single entry.
        parser.handleBytes(bytes(0xF0, 0x00, 0x01, 0x38, 0x00, 0x74, 0x34, 0x01, 0, 0, 0xF7), "7");
        assertEquals(1, results.size());
    }

    @Test
    public void peripheralKeysFollowAttachAndDetach() {
        // Created with an empty key, which still does not count as routed.
        Peripheral unit = new Peripheral((byte) 1, (byte) 56, (byte) 116, (byte) 0, "");
        assertFalse(unit.isRoutedTo(""));
        unit.setReceiveSysex("7");
        assertTrue(unit.canSend("7"));
        assertTrue(unit.canReceive(Integer.toString(7)));
        unit.setReceiveSysex("8");
        assertEquals(2, unit.endpoints.size());
        unit.removeKey("7");
        assertFalse(unit.isRoutedTo("7"));
        assertTrue(unit.isRoutedTo("8"));
        unit.removeKey("8");
        // Removing both keys leaves one endpoint entry, yet the empty key is still not routed.
        assertEquals(1, unit.endpoints.size());
        assertFalse(unit.isRoutedTo(""));
    }

    /**
     * Builds a device with one configuration holding one interface of the given class and
     * subclass, to feed to the filter.
     */
    private static UsbDevice device(int deviceClass, int interfaceClass, int interfaceSubclass) {
        UsbConfiguration configuration = new UsbConfiguration(1, "c", 0x80, 50);
        configuration.setInterfaces(new UsbInterface[]{new UsbInterface(0, 0, "i", interfaceClass, interfaceSubclass, 0)});
        return new UsbDevice.Builder("/dev/bus/usb/001/009", 1, 2, deviceClass, 0, 0, "m", "p", "1",
                new UsbConfiguration[]{configuration}, "s", false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    @Test
    public void theDeviceFilterAcceptsMidiStreamingInterfacesOnly() {
        Context context = RuntimeEnvironment.getApplication();
        List<UsbDeviceFilter> filters = UsbDeviceFilter.loadFilters(context);
        assertEquals(1, filters.size());
        UsbDeviceFilter filter = filters.get(0);
        // The stub unit's interface is USB audio class 1 with subclass 3, MIDI Streaming, and must
        // match. Audio subclass 1 (Audio Control) and class 3 (HID) must not.
        assertTrue(filter.matches(new UsbMidiUnit((UsbManager) context.getSystemService(Context.USB_SERVICE)).device));
        assertFalse(filter.matches(device(0, 1, 1)));
        assertFalse(filter.matches(device(0, 3, 0)));
    }
}
