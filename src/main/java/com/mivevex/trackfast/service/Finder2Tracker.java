/*
 * Drives one kind of finder device through a single GATT service that has a notify characteristic
 * and a write characteristic. A device counts as valid only when the service has both. Key-press
 * events are turned on through the notify characteristic's notification descriptor. Ringing,
 * disconnect alert and turn-off each put a payload on the write characteristic and write it. Each
 * call returns an ERR_ code from FinderBase, while the support check and battery read fall back to
 * the base defaults.
 */
package com.mivevex.trackfast.service;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.mivevex.trackfast.util.TrackLog;

public class Finder2Tracker extends FinderBase {


    public boolean isDeviceValid(BluetoothGatt bluetoothGatt) {

        BluetoothGattCharacteristic characteristic = getCharacteristicByID(bluetoothGatt,
                UUID.FINDER2_SRV_UUID, UUID.NTF_FINDER2_CHAR_SRV_UUID);
        if(characteristic == null) {
            return false;
        }

        characteristic = getCharacteristicByID(bluetoothGatt, UUID.FINDER2_SRV_UUID,
                UUID.WRTER_FINDER2_CHAR_SRV_UUID);
        if(characteristic == null) {
            return false;
        }

        return true;
    }

    /**
     * Must run after service discovery, since getCharacteristicByID looks the service up on the
     * given connection.
     */
    public int configKeyPressNotification(BluetoothGatt bluetoothGatt) {
        BluetoothGattCharacteristic characteristic = getCharacteristicByID(bluetoothGatt,
                UUID.FINDER2_SRV_UUID, UUID.NTF_FINDER2_CHAR_SRV_UUID);
        if(characteristic == null) {
            return ERR_SRV_CHAR_NOT_EXIST;
        }

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                UUID.CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);

        // If the characteristic has no notification descriptor, nothing is enabled and success is
        // still returned.
        if(descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // Local notification delivery is turned on first, then the descriptor write tells the
            // device; a false from either gives ERR_WRITE_CHAR.
            if(!bluetoothGatt.setCharacteristicNotification(characteristic, true)) {
                return ERR_WRITE_CHAR;
            }

            if(!bluetoothGatt.writeDescriptor(descriptor)) {
                return ERR_WRITE_CHAR;
            }
        }

        return ERR_SUCCESS;
    }

    public int configMakeRing(BluetoothGatt bluetoothGatt, boolean enable) {
        BluetoothGattCharacteristic characteristic = getCharacteristicByID(bluetoothGatt,
                UUID.FINDER2_SRV_UUID, UUID.WRTER_FINDER2_CHAR_SRV_UUID);
        if(null == characteristic) {
            return ERR_SRV_CHAR_NOT_EXIST;
        }

        if(enable)
            characteristic.setValue(new byte[] { });
        else
            characteristic.setValue(new byte[] { });

        // A true result only means the write request was started; its outcome arrives later
        // through the GATT callback.
        if(!bluetoothGatt.writeCharacteristic(characteristic)) {
            return ERR_WRITE_CHAR;
        }

        return ERR_SUCCESS;
    }

    public int configDisconnAlert(BluetoothGatt bluetoothGatt, boolean alert) {

        BluetoothGattCharacteristic characteristic = getCharacteristicByID(bluetoothGatt,
                UUID.FINDER2_SRV_UUID, UUID.WRTER_FINDER2_CHAR_SRV_UUID);
        if(null == characteristic) {
            return ERR_SRV_CHAR_NOT_EXIST;
        }

        // The device address is used only to tag the log lines.
        String address = bluetoothGatt.getDevice().getAddress();
        if(alert) {
            characteristic.setValue(new byte[] { });
            TrackLog.i(LOG_TAG, address + ": enabled disconn alert");
        }
        else {
            characteristic.setValue(new byte[] { });
            TrackLog.i(LOG_TAG, address + ": disable disconn alert");
        }

        if(!bluetoothGatt.writeCharacteristic(characteristic)) {
            TrackLog.e(LOG_TAG, address + ": write ring message to iTrack failed");
            return ERR_WRITE_CHAR;
        }

        return ERR_SUCCESS;
    }

    /**
     * Uses the same write characteristic as ringing and disconnect alert, differing only in the
     * payload set.
     */
    public int configTurnOffDevice(BluetoothGatt bluetoothGatt) {

        BluetoothGattCharacteristic characteristic = getCharacteristicByID(bluetoothGatt,
                UUID.FINDER2_SRV_UUID, UUID.WRTER_FINDER2_CHAR_SRV_UUID);
        if(null == characteristic) {
            return ERR_SRV_CHAR_NOT_EXIST;
        }

        characteristic.setValue(new byte[] { });

        if(!bluetoothGatt.writeCharacteristic(characteristic)) {
            return ERR_WRITE_CHAR;
        }

        return ERR_SUCCESS;
    }

}
