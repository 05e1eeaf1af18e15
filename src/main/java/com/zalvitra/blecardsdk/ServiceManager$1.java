package com.zalvitra.blecardsdk;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import java.util.Iterator;
import java.util.UUID;

final class ServiceManager$1 extends BluetoothGattCallback {
    private ServiceManager manager;

    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            if (manager.callback != null) {
                manager.callback.onDeviceConnected();
            }
            if (manager.gatt != null) {
                manager.gatt.discoverServices();
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            if (manager.callback != null) {
                manager.callback.onDeviceDisconnected();
            }
        }
    }


    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            new Thread(new Runnable() {
                final public void run() {
                    manager.servicesReady = true;
                    Iterator iterator;
                    GattChannel channel;
                    for (iterator = manager.channels.iterator(); iterator.hasNext(); ) {
                        channel = (GattChannel) iterator.next();
                        GattChannel it = channel;
                        if (!it.enable()) {
                            if (manager.callback != null) {
                                manager.callback.onServiceInited(false);
                            }
                            manager.servicesReady = false;
                            break;
                        }
                    }
                }
            }).start();
        } else if (manager.callback != null) {
            manager.callback.onServiceInited(false);
        }
    }

    public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        UUID uuid = characteristic.getUuid();
        Iterator iterator = manager.channels.iterator();

        while (iterator.hasNext()) {
            GattChannel channel = (GattChannel) iterator.next();
            GattChannel it = channel;
            if (it.onWriteDone(uuid)) {
                break;
            }
        }
    }

    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        UUID uuid = characteristic.getUuid();
        byte[] value = characteristic.getValue();
        Iterator iterator = manager.channels.iterator();

        while (iterator.hasNext()) {
            GattChannel channel = (GattChannel) iterator.next();
            GattChannel it = channel;
            if (it.onNotify(uuid, value)) {
                break;
            }
        }
    }

    public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

        synchronized (manager.lock) {
            manager.descriptorWriteDone = status == BluetoothGatt.GATT_SUCCESS;
            manager.descriptorWriteCount++;
            if ((manager.descriptorWriteCount == 1)) {
                manager.descriptorWriteCount = 0;
                if (manager.servicesReady && manager.descriptorWriteDone) {
                    if (manager.callback != null) {
                        manager.callback.onServiceInited(true);
                    }
                }
                manager.servicesReady = false;
            }
            manager.lock.notifyAll();
        }
    }

    ServiceManager$1(ServiceManager manager) {
        super();
        this.manager = manager;
    }
}
