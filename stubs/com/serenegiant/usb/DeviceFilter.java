// Stand-in for UVCCamera's DeviceFilter: one <usb-device> entry of a res/xml filter file
// (vendor-id, product-id, class, subclass, protocol, exclude); a missing attribute matches anything.
package com.serenegiant.usb;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class DeviceFilter {
    private static final int ANY = -1;

    private final int vendorId;
    private final int productId;
    private final int deviceClass;
    private final int deviceSubclass;
    private final int deviceProtocol;
    public final boolean isExclude;

    private DeviceFilter(int vendorId, int productId, int deviceClass, int deviceSubclass,
                         int deviceProtocol, boolean isExclude) {
        this.vendorId = vendorId;
        this.productId = productId;
        this.deviceClass = deviceClass;
        this.deviceSubclass = deviceSubclass;
        this.deviceProtocol = deviceProtocol;
        this.isExclude = isExclude;
    }

    /** Reads every usb-device entry of the xml resource, in file order. */
    public static List<DeviceFilter> getDeviceFilters(Context context, int xmlId) {
        List<DeviceFilter> filters = new ArrayList<>();
        XmlResourceParser parser = context.getResources().getXml(xmlId);
        try {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "usb-device".equals(parser.getName())) {
                    // Only the numeric attributes and exclude are read here, while the library's
                    // filter also matches on manufacturer-name, product-name and serial-number.
                    filters.add(new DeviceFilter(
                            intAttribute(parser, "vendor-id"),
                            intAttribute(parser, "product-id"),
                            intAttribute(parser, "class"),
                            intAttribute(parser, "subclass"),
                            intAttribute(parser, "protocol"),
                            Boolean.parseBoolean(parser.getAttributeValue(null, "exclude"))));
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalStateException("cannot read device filter xml " + xmlId, e);
        } finally {
            parser.close();
        }
        return filters;
    }

    /** Decimal or 0x-hex value of the attribute, or ANY when it is missing or empty. */
    private static int intAttribute(XmlResourceParser parser, String name) {
        String value = parser.getAttributeValue(null, name);
        if (value == null || value.trim().isEmpty()) {
            return ANY;
        }
        return Integer.decode(value.trim());
    }

    /**
     * True when vendor and product match and the class triple matches the device itself or one of
     * its interfaces.
     */
    public boolean matches(UsbDevice device) {
        if (vendorId != ANY && device.getVendorId() != vendorId) {
            return false;
        }
        if (productId != ANY && device.getProductId() != productId) {
            return false;
        }
        if (classMatches(device.getDeviceClass(), device.getDeviceSubclass(), device.getDeviceProtocol())) {
            return true;
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (classMatches(usbInterface.getInterfaceClass(), usbInterface.getInterfaceSubclass(),
                    usbInterface.getInterfaceProtocol())) {
                return true;
            }
        }
        return false;
    }

    private boolean classMatches(int cls, int subclass, int protocol) {
        return (deviceClass == ANY || cls == deviceClass)
                && (deviceSubclass == ANY || subclass == deviceSubclass)
                && (deviceProtocol == ANY || protocol == deviceProtocol);
    }

    @Override
    public String toString() {
        return "DeviceFilter[vendorId=" + vendorId + ", productId=" + productId + ", class=" + deviceClass
                + ", subclass=" + deviceSubclass + ", protocol=" + deviceProtocol + ", exclude=" + isExclude + "]";
    }
}
