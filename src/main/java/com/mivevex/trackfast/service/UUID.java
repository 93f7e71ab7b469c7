/*
 * Holds the GATT UUIDs the app uses to reach the tracker, each expanded by fromShort from a 16-bit
 * id onto the Bluetooth base UUID; the two vendor service ids are also wrapped as ParcelUuid.
 */
package com.mivevex.trackfast.service;

import android.os.ParcelUuid;

/**
 * GATT UUIDs of the tracker: the standard immediate alert, battery and client configuration ones,
 * and the tracker's own key-press and Finder2 services.
 */
public class UUID {

    public static final java.util.UUID IMMEDIATE_ALERT_SERVICE_UUID = fromShort("1802");
    public static final java.util.UUID CHARACTERISTIC_ALERT_LEVEL_UUID = fromShort("2a06");

    public static final java.util.UUID BATTERY_SERVICE_UUID = fromShort("180f");
    public static final java.util.UUID CHARACTERISTIC_BATTERY_LEVEL_UUID = fromShort("2a19");

    /**
     * The standard Client Characteristic Configuration descriptor, the one written to switch a
     * characteristic's notifications on.
     */
    public static final java.util.UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID = fromShort("2902");

    public static final java.util.UUID CHARACTERISTIC_KEY_PRESS_SRV_UUID = fromShort("ffe0");
    public static final java.util.UUID CHARACTERISTIC_KEY_PRESS_UUID = fromShort("ffe1");
    public static final java.util.UUID CHARACTERISTIC_CUSTOM_VERIFIED = fromShort("ffe2");
    /**
     * Must stay below CHARACTERISTIC_KEY_PRESS_SRV_UUID, as static fields initialize in text
     * order; the same holds for CHARACTERISTIC_FINDER2_SERVICE.
     */
    public static final ParcelUuid CHARACTERISTIC_KEY_PRESS_SERVICE = new ParcelUuid(CHARACTERISTIC_KEY_PRESS_SRV_UUID);

    public static final java.util.UUID FINDER2_SRV_UUID = fromShort("ffb0");
    public static final java.util.UUID NTF_FINDER2_CHAR_SRV_UUID = fromShort("ffb1");
    public static final java.util.UUID WRTER_FINDER2_CHAR_SRV_UUID = fromShort("ffb2");
    public static final ParcelUuid CHARACTERISTIC_FINDER2_SERVICE = new ParcelUuid(FINDER2_SRV_UUID);

    private static java.util.UUID fromShort(String id) {
        // Example: "2a06" becomes 00002a06-0000-1000-8000-00805f9b34fb.
        return java.util.UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb");
    }
}
