/*
 * Holds the integer resource id of the XML device filter that UsbDeviceFilter loads.
 */
package jp.selronia.driver.midi;

public final class MidiResources {

    public static final class XmlResources {
        public static final int device_filter = 2131165184;
    }
}
