/*
 * Base class for the device-specific finder drivers. It looks up GATT characteristics and keeps
 * counts of failed lookups, and its device operations are defaults that report success or support
 * without touching the device. Subclasses override the operations they need and call
 * getCharacteristicByID to find the characteristic to use. The ERR_ codes are the shared return
 * values for those operations.
 */
package com.mivevex.trackfast.service;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.mivevex.trackfast.util.TrackLog;

/**
 * FinderBase Base Finder Class
 *
 */
public class FinderBase {

    public static final int ERR_SUCCESS                  = 0;
    public static final int ERR_SRV_CHAR_NOT_EXIST       = 1;
    public static final int ERR_WRITE_CHAR               = 2;
    public static final int ERR_READ_CHAR                = 3;
    /**
     * Public and not final, so any change is seen by every finder and by the lookup log lines.
     */
    public static String LOG_TAG           = "FinderBase";

    /**
     * Counted across every lookup on this instance and not reset in this class: a missing service
     * bumps the first, a missing characteristic the second.
     */
    public int mServicesIDNotExist = 0;
    public int mCharaIDNotExist    = 0;

    /**
     * @return null: characteristic is not exit
     */
    protected BluetoothGattCharacteristic getCharacteristicByID(BluetoothGatt bluetoothGatt,
                                                              java.util.UUID service_uuid, java.util.UUID charaID_uuid) {

        // A null connection returns null without changing either counter.
        if(bluetoothGatt == null) {
            TrackLog.e(LOG_TAG, " BluetoothGattCharacteristic mBluetoothGatt is null:");
            return null;
        }

        String address = bluetoothGatt.getDevice().getAddress();

        BluetoothGattService service = bluetoothGatt.getService(service_uuid);
        if(service == null) {
            mServicesIDNotExist++;

            TrackLog.e(LOG_TAG, String.format("%s: get services id(%s) failed:",
                    address, service_uuid.toString()));

            return null;
        }

        BluetoothGattCharacteristic characteristic =
                service.getCharacteristic(charaID_uuid);
        if(characteristic == null) {
            // Compared by reference, so only the UUID.CHARACTERISTIC_CUSTOM_VERIFIED object itself
            // is exempt; when it is missing nothing is counted or logged, yet null is still
            // returned.
            if(charaID_uuid != UUID.CHARACTERISTIC_CUSTOM_VERIFIED) {
                mCharaIDNotExist++;

                TrackLog.e(LOG_TAG, String.format("%s: get charaid(%s) failed:", address,
                        charaID_uuid.toString()));
            }

            return null;
        }

        return characteristic;
    }

    /**
     * The defaults below report success or support for any connection, even null, without any GATT
     * traffic.
     */
    public boolean isDeviceValid(BluetoothGatt bluetoothGatt) {
        return true;
    }

    public boolean isSupportDisconnAlert(BluetoothGatt bluetoothGatt) {
        return true;
    }

    public int configKeyPressNotification(BluetoothGatt bluetoothGatt) {
        return ERR_SUCCESS;
    }

    public int configMakeRing(BluetoothGatt bluetoothGatt, boolean enable) {
        return ERR_SUCCESS;
    }

    public int configDisconnAlert(BluetoothGatt bluetoothGatt, boolean alert) {
        return ERR_SUCCESS;
    }

    public int configTurnOffDevice(BluetoothGatt bluetoothGatt) {
        return ERR_SUCCESS;
    }

    public int readBatteryLevel(BluetoothGatt bluetoothGatt) {
        return ERR_SUCCESS;
    }
}
