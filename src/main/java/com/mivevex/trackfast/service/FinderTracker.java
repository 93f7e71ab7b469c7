/*
 * Drives one kind of BLE finder over an open BluetoothGatt connection, checking that the expected
 * services exist and then issuing reads, writes and notification setup against them. Every
 * operation first looks up its characteristic with getCharacteristicByID and returns
 * ERR_SRV_CHAR_NOT_EXIST when the lookup fails. A success code means only that the request was
 * queued by the Android stack. Results and device responses arrive later through the GATT
 * callbacks. Alerting, ringing and the turn-off command all write one byte to the same alert level
 * characteristic, and that byte alone selects the action.
 */
package com.mivevex.trackfast.service;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.mivevex.trackfast.util.TrackLog;

/**
 * Return codes used here: ERR_SUCCESS means the request was handed to the stack,
 * ERR_SRV_CHAR_NOT_EXIST a characteristic is missing, ERR_WRITE_CHAR enable or write refused,
 * ERR_READ_CHAR read refused.
 */
public class FinderTracker extends FinderBase {

    /**
     * A device is accepted only when all three characteristics resolve: alert level, key press and
     * battery level. The first one that is missing returns false, so a partly matching device is
     * rejected.
     */
    @Override
    public boolean isDeviceValid(BluetoothGatt gatt) {
        //not support immediate alert service and key press service, not valid finder device
        if (getCharacteristicByID(gatt, UUID.IMMEDIATE_ALERT_SERVICE_UUID, UUID.CHARACTERISTIC_ALERT_LEVEL_UUID) == null) {
            return false;
        }

        if (getCharacteristicByID(gatt, UUID.CHARACTERISTIC_KEY_PRESS_SRV_UUID, UUID.CHARACTERISTIC_KEY_PRESS_UUID) == null) {
            return false;
        }

        if (getCharacteristicByID(gatt, UUID.BATTERY_SERVICE_UUID, UUID.CHARACTERISTIC_BATTERY_LEVEL_UUID) == null) {
            return false;
        }
        return true;
    }

    /**
     * Only queues the read, so the battery level itself is not returned here. ERR_SUCCESS means
     * the stack accepted the request, and the value arrives later in the read callback.
     */
    @Override
    public int readBatteryLevel(BluetoothGatt gatt) {
        BluetoothGattCharacteristic batCharacteristic = getCharacteristicByID(gatt, UUID.BATTERY_SERVICE_UUID, UUID.CHARACTERISTIC_BATTERY_LEVEL_UUID);
        if (batCharacteristic == null) {
            return ERR_SRV_CHAR_NOT_EXIST;
        }
        if (gatt.readCharacteristic(batCharacteristic) == false)
            return ERR_READ_CHAR;

        return ERR_SUCCESS;
    }

    /**
     * Support is judged only by whether the verified characteristic exists inside the key press
     * service. Nothing is read from the device.
     */
    @Override
    public boolean isSupportDisconnAlert(BluetoothGatt gatt) {
        BluetoothGattCharacteristic ch = getCharacteristicByID(gatt, UUID.CHARACTERISTIC_KEY_PRESS_SRV_UUID, UUID.CHARACTERISTIC_CUSTOM_VERIFIED);
        if (ch == null) {
            return false;
        }

        return true;
    }

    /**
     * Notifications need two steps: enabling local delivery, then writing
     * ENABLE_NOTIFICATION_VALUE to the descriptor so the device starts sending them.
     */
    @Override
    public int configKeyPressNotification(BluetoothGatt gatt) {
        BluetoothGattCharacteristic finderCharacteristic = getCharacteristicByID(gatt, UUID.CHARACTERISTIC_KEY_PRESS_SRV_UUID, UUID.CHARACTERISTIC_KEY_PRESS_UUID);
        if (finderCharacteristic == null) {
            return ERR_SRV_CHAR_NOT_EXIST;
        }

        if (gatt.setCharacteristicNotification(finderCharacteristic, true) == false) {
            return ERR_WRITE_CHAR;
        }

        // When the descriptor is absent, the method still returns ERR_SUCCESS even though only the
        // local flag was set.
        BluetoothGattDescriptor descriptor = finderCharacteristic.getDescriptor(UUID.CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            if (gatt.writeDescriptor(descriptor) == false) {
                return ERR_WRITE_CHAR;
            }
        }

        return ERR_SUCCESS;
    }

    /**
     * Writes the single byte 0x05 to the alert level characteristic. The write is asynchronous, so
     * success means only that it was queued.
     */
    @Override
    public int configTurnOffDevice(BluetoothGatt gatt) {
        BluetoothGattCharacteristic characteristic = getCharacteristicByID(gatt, UUID.IMMEDIATE_ALERT_SERVICE_UUID, UUID.CHARACTERISTIC_ALERT_LEVEL_UUID);
        if (characteristic == null) {
            return ERR_SRV_CHAR_NOT_EXIST;
        }

        byte[] value = new byte[]{(byte) 0x05};
        characteristic.setValue(value);

        if (gatt.writeCharacteristic(characteristic) == false) {
            return ERR_WRITE_CHAR;
        }

        return ERR_SUCCESS;
    }

    /**
     * isOn selects the byte 0x03 and off selects 0x04. Each log line is prefixed with the device
     * address so that several trackers can be told apart.
     */
    @Override
    public int configDisconnAlert(BluetoothGatt gatt, boolean isOn) {
        BluetoothGattCharacteristic characteristic = getCharacteristicByID(gatt, UUID.IMMEDIATE_ALERT_SERVICE_UUID, UUID.CHARACTERISTIC_ALERT_LEVEL_UUID);
        if (characteristic == null) {
            return ERR_SRV_CHAR_NOT_EXIST;
        }

        byte[] value = new byte[1];
        String dbgMsg = gatt.getDevice().getAddress() + ": ";
        if (isOn) {
            value[0] = (byte) 0x03;
            dbgMsg += "enabled disconn alert";
        } else {
            value[0] = (byte) 0x04;
            dbgMsg += "disable disconn alert";
        }

        TrackLog.i(LOG_TAG, dbgMsg);
        characteristic.setValue(value);

        if (gatt.writeCharacteristic(characteristic) == false) {
            TrackLog.e(LOG_TAG, gatt.getDevice().getAddress() + ": write ring message to iTrack failed");
            return ERR_WRITE_CHAR;
        }

        return ERR_SUCCESS;
    }

    /**
     * isOn writes 0x02 and off writes 0x00, using the same characteristic as configDisconnAlert
     * and configTurnOffDevice.
     */
    @Override
    public int configMakeRing(BluetoothGatt gatt, boolean isOn) {
        BluetoothGattCharacteristic characteristic = getCharacteristicByID(gatt, UUID.IMMEDIATE_ALERT_SERVICE_UUID, UUID.CHARACTERISTIC_ALERT_LEVEL_UUID);
        if (characteristic == null) {
            return ERR_SRV_CHAR_NOT_EXIST;
        }

        byte[] value = new byte[1];
        if (isOn) {
            value[0] = (byte) 0x02;
        } else {
            value[0] = (byte) 0x00;
        }

        characteristic.setValue(value);

        if (gatt.writeCharacteristic(characteristic) == false) {
            return ERR_WRITE_CHAR;
        }

        return ERR_SUCCESS;
    }
}
