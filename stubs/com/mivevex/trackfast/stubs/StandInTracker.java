package com.mivevex.trackfast.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.mivevex.trackfast.service.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Stand-in for the tracker device, which these machines lack, built on Robolectric's Bluetooth
 * shadows. It advertises its name and key-press service, answers the app's connectGatt with the
 * services the app checks, keeps what the app writes to its alert level, and can press its button
 * or go out of range. It computes nothing for the app.
 */
public class StandInTracker {

    public final String mac;
    public final String name;
    public final BluetoothDevice device;
    private final int rssi;
    private final int battery;
    private boolean inRange = true;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic alertLevel;
    private BluetoothGattCharacteristic keyPress;

    public StandInTracker(String mac, String name, int rssi, int battery) {
        this.mac = mac;
        this.name = name;
        this.rssi = rssi;
        this.battery = battery;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onConnectGatt);
    }

    /** Hands an advertisement to every scan the app has running. */
    public void advertise() {
        byte[] uuid = {(byte) 0xe0, (byte) 0xff};
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] record = new byte[3 + 4 + 2 + nameBytes.length];
        int i = 0;
        record[i++] = 2; record[i++] = 0x01; record[i++] = 0x06;              // flags
        record[i++] = 3; record[i++] = 0x03; record[i++] = uuid[0]; record[i++] = uuid[1]; // 16-bit UUIDs
        record[i++] = (byte) (nameBytes.length + 1); record[i++] = 0x09;      // complete local name
        System.arraycopy(nameBytes, 0, record, i, nameBytes.length);
        ScanRecord scanRecord = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ReflectionHelpers.ClassParameter.from(byte[].class, record));
        ScanResult result = new ScanResult(device, scanRecord, rssi, SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        for (ScanCallback callback : new ArrayList<ScanCallback>(scanner.getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    private void onConnectGatt(BluetoothGatt newGatt) {
        if (!inRange) {
            return;
        }
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(gatt);

        BluetoothGattService alert = new BluetoothGattService(UUID.IMMEDIATE_ALERT_SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        alertLevel = new BluetoothGattCharacteristic(UUID.CHARACTERISTIC_ALERT_LEVEL_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        alert.addCharacteristic(alertLevel);

        BluetoothGattService keys = new BluetoothGattService(UUID.CHARACTERISTIC_KEY_PRESS_SRV_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        keyPress = new BluetoothGattCharacteristic(UUID.CHARACTERISTIC_KEY_PRESS_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        keyPress.addDescriptor(new BluetoothGattDescriptor(UUID.CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        keys.addCharacteristic(keyPress);
        keys.addCharacteristic(new BluetoothGattCharacteristic(UUID.CHARACTERISTIC_CUSTOM_VERIFIED,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));

        BluetoothGattService batteryService = new BluetoothGattService(UUID.BATTERY_SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic level = new BluetoothGattCharacteristic(UUID.CHARACTERISTIC_BATTERY_LEVEL_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        level.setValue(new byte[] {(byte) battery});
        batteryService.addCharacteristic(level);

        shadow.addDiscoverableService(alert);
        shadow.addDiscoverableService(keys);
        shadow.addDiscoverableService(batteryService);
        shadow.allowCharacteristicNotification(keyPress);
        shadow.setRssi(rssi);
        // like a real link, the connection is reported after connectGatt has returned
        new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(mac));
    }

    /** The last byte the app wrote to the alert level (0 stop, 2 ring, 3/4 disconnect alarm on/off, 5 off), or -1. */
    public int lastAlertWrite() {
        if (alertLevel == null || alertLevel.getValue() == null) {
            return -1;
        }
        return alertLevel.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    /** One press of the tracker's button: a key-press notification. */
    public void pressButton() {
        keyPress.setValue(new byte[] {1});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, keyPress);
    }

    /** The tracker leaves radio range: the link drops and it no longer answers. */
    public void goOutOfRange() {
        inRange = false;
        if (gatt != null) {
            shadowOf(gatt).notifyDisconnection(mac);
        }
    }

    /** The tracker comes back into range and answers connections again. */
    public void comeBack() {
        inRange = true;
    }
}
