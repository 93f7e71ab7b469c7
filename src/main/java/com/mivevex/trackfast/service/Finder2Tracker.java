package com.mivevex.trackfast.service;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.mivevex.trackfast.util.TrackLog;

public class Finder2Tracker extends FinderBase {


    public boolean isDeviceValid(BluetoothGatt bluetoothGatt) {

        BluetoothGattCharacteristic char1 = getCharacteristicByID(bluetoothGatt,
                UUID.FINDER2_SRV_UUID, UUID.NTF_FINDER2_CHAR_SRV_UUID);
        if(char1 == null) {
            return false;
        }

        char1 = getCharacteristicByID(bluetoothGatt, UUID.FINDER2_SRV_UUID,
                UUID.WRTER_FINDER2_CHAR_SRV_UUID);
        if(char1 == null) {
            return false;
        }

        return true;
    }

    public int configKeyPressNotification(BluetoothGatt bluetoothGatt) {
        BluetoothGattCharacteristic char1 = getCharacteristicByID(bluetoothGatt,
                UUID.FINDER2_SRV_UUID, UUID.NTF_FINDER2_CHAR_SRV_UUID);
        if(char1 == null) {
            return 1; // ERR_SRV_CHAR_NOT_EXIST
        }

        BluetoothGattDescriptor descriptor = char1.getDescriptor(
                UUID.CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);

        if(descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            if(!bluetoothGatt.setCharacteristicNotification(char1, true)) {
                return 2;
            }

            if(!bluetoothGatt.writeDescriptor(descriptor)) {
                return 2;
            }
        }

        return 0;
    }

    public int configMakeRing(BluetoothGatt bluetoothGatt, boolean enable) {
        BluetoothGattCharacteristic char1 = getCharacteristicByID(bluetoothGatt,
                UUID.FINDER2_SRV_UUID, UUID.WRTER_FINDER2_CHAR_SRV_UUID);
        if(null == char1) {
            return 1; // ERR_SRV_CHAR_NOT_EXIST
        }

        if(enable)
            char1.setValue(new byte[] { });
        else
            char1.setValue(new byte[] { });

        if(!bluetoothGatt.writeCharacteristic(char1)) {
            return 2;
        }

        return 0;
    }

    public int configDisconnAlert(BluetoothGatt bluetoothGatt, boolean alert) {

        BluetoothGattCharacteristic char1 = getCharacteristicByID(bluetoothGatt,
                UUID.FINDER2_SRV_UUID, UUID.WRTER_FINDER2_CHAR_SRV_UUID);
        if(null == char1) {
            return 1; // ERR_SRV_CHAR_NOT_EXIST
        }

        String address = bluetoothGatt.getDevice().getAddress();
        if(alert) {
            char1.setValue(new byte[] { });
            TrackLog.i(LOG_TAG, address + ": enabled disconn alert");
        }
        else {
            char1.setValue(new byte[] { });
            TrackLog.i(LOG_TAG, address + ": disable disconn alert");
        }

        if(!bluetoothGatt.writeCharacteristic(char1)) {
            TrackLog.e(LOG_TAG, address + ": write ring message to iTrack failed");
            return 2;
        }

        return 0;
    }

    public int configTurnOffDevice(BluetoothGatt bluetoothGatt) {

        BluetoothGattCharacteristic char1 = getCharacteristicByID(bluetoothGatt,
                UUID.FINDER2_SRV_UUID, UUID.WRTER_FINDER2_CHAR_SRV_UUID);
        if(null == char1) {
            return 1; // ERR_SRV_CHAR_NOT_EXIST
        }

        char1.setValue(new byte[] { });

        if(!bluetoothGatt.writeCharacteristic(char1)) {
            return 2;
        }

        return 0;
    }

}
