/*
 * Reads USB device filters from an XML resource and tests a connected UsbDevice against them. Each
 * filter holds vendor, product, class, subclass and protocol values, where -1 means the attribute
 * was absent and matches anything. A device matches when any set vendor and product ids agree, and
 * the class triple fits either the device itself or one of its interfaces.
 */
package jp.selronia.driver.usb.filter;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.selronia.driver.midi.MidiResources;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class UsbDeviceFilter {
    private final int vendorId;
    private final int productId;
    private final int deviceClass;
    private final int deviceSubclass;
    private final int deviceProtocol;

    private UsbDeviceFilter(int vendor, int product, int clasz, int subclass, int protocol) {
        vendorId = vendor;
        productId = product;
        deviceClass = clasz;
        deviceSubclass = subclass;
        deviceProtocol = protocol;
    }

    public static List<UsbDeviceFilter> loadFilters(Context context) {
        XmlResourceParser parser = context.getResources().getXml(MidiResources.XmlResources.device_filter);
        List<UsbDeviceFilter> list = new ArrayList<UsbDeviceFilter>();
        // Starts at 0 so the loop body runs at least once; parseFilter is called after every
        // event, not only start tags.
        int eventCode = 0;
        try {
            while (eventCode != XmlPullParser.END_DOCUMENT) {
                eventCode = parser.next();
                UsbDeviceFilter filter = parseFilter(parser);
                if (filter != null) {
                    list.add(filter);
                }
            }
        } catch (XmlPullParserException e) {
        } catch (IOException e2) {
        } finally {
            parser.close();
        }
        return Collections.unmodifiableList(list);
    }

    private static UsbDeviceFilter parseFilter(XmlPullParser parser) {
        // XmlPullParser returns -1 here for any event that is not a start tag, so the loop is
        // skipped and null comes back.
        int count = parser.getAttributeCount();
        int vendorId = -1;
        int productId = -1;
        int deviceClass = -1;
        int deviceSubclass = -1;
        int deviceProtocol = -1;
        for (int i = 0; i < count; i++) {
            String name = parser.getAttributeName(i);
            // Every attribute, recognised or not, is parsed as a decimal int before its name is
            // checked.
            int value = Integer.parseInt(parser.getAttributeValue(i));
            if ("vendor-id".equals(name)) {
                vendorId = value;
            } else if ("product-id".equals(name)) {
                productId = value;
            } else if ("class".equals(name)) {
                deviceClass = value;
            } else if ("subclass".equals(name)) {
                deviceSubclass = value;
            } else if ("protocol".equals(name)) {
                deviceProtocol = value;
            }
        }
        // An element without any filter attribute is not a filter
        if (vendorId == -1 && productId == -1 && deviceClass == -1 && deviceSubclass == -1 && deviceProtocol == -1) {
            return null;
        }
        return new UsbDeviceFilter(vendorId, productId, deviceClass, deviceSubclass, deviceProtocol);
    }

    // A value of -1 matches anything
    private boolean matchesClass(int deviceClass, int deviceSubclass, int deviceProtocol) {
        return (this.deviceClass == -1 || deviceClass == this.deviceClass) && ((this.deviceSubclass == -1 || deviceSubclass == this.deviceSubclass) && (this.deviceProtocol == -1 || deviceProtocol == this.deviceProtocol));
    }

    public final boolean matches(UsbDevice device) {
        // Vendor and product ids are checked on the device only, never on its interfaces. A filter
        // with only vendor-id set matches any device of that vendor, because its class check
        // passes on all -1 values.
        if ((vendorId != -1 && device.getVendorId() != vendorId) || (productId != -1 && device.getProductId() != productId)) {
            return false;
        }
        if (matchesClass(device.getDeviceClass(), device.getDeviceSubclass(), device.getDeviceProtocol())) {
            return true;
        }
        // Fall back to checking each interface of the device
        int count = device.getInterfaceCount();
        // For example, a filter with class 1 and subclass 3 rejects a device reporting class 0,
        // but accepts it here if one interface has class 1 and subclass 3.
        for (int i = 0; i < count; i++) {
            UsbInterface intf = device.getInterface(i);
            if (matchesClass(intf.getInterfaceClass(), intf.getInterfaceSubclass(), intf.getInterfaceProtocol())) {
                return true;
            }
        }
        return false;
    }
}
