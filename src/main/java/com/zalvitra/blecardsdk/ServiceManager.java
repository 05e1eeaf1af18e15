/*
 * Manages one Bluetooth device's GATT connection and its QppChannel. initService registers the
 * channel and connects. The private GattCallback then discovers services, enables each registered
 * channel on a new thread, and reports progress through the optional Callback. Enabling blocks in
 * enableNotify until onDescriptorWrite, which shares lock, confirms the descriptor write. Write
 * completions and notifications go to the first channel whose UUID matches, and getBleReader hands
 * out readers bound to that channel.
 */
package com.zalvitra.blecardsdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 蓝牙读卡器蓝牙通讯链接管理
 *
 */
public class ServiceManager {
    private Context context;
    private BluetoothDevice device;
    /**
     * Current connection; null until initService, which closes and replaces it on each later call.
     */
    BluetoothGatt gatt;
    List<GattChannel> channels;
    /**
     * Result of the last descriptor write; enableNotify clears it and onDescriptorWrite sets it,
     * both under lock.
     */
    boolean descriptorWriteDone = true;
    /**
     * Set while channels are enabled after discovery; onDescriptorWrite needs it before reporting
     * success and then clears it.
     */
    boolean servicesReady = false;
    Callback callback;
    /**
     * Counts descriptor writes since the last report; it reaches 1 on each write, so every write
     * is judged on its own.
     */
    int descriptorWriteCount;
    final Object lock = new Object();
    private QppChannel qppChannel;

    /**
     * 蓝牙读卡器初始化
     *
     * @param device 蓝牙设备信息
     */
    public ServiceManager(Context context, BluetoothDevice device) {
        this.context = context;
        this.device = device;
        channels = new ArrayList<>();
    }

    /**
     * 初始化服务并连接设备
     */
    public void initService() {
        // The channel is created and registered once; later calls reuse it.
        if (qppChannel == null) {
            qppChannel = new QppChannel(this);
            channels.add(qppChannel);

        }
        // An earlier connection is closed, with notifications turned off on every channel, before
        // reconnecting.
        if (gatt != null) {
            close();
        }
        //连接蓝牙
        gatt = device.connectGatt(context, false, gattCallback);

    }

    private final BluetoothGattCallback gattCallback = new GattCallback(this);

    //=======

    final BluetoothGattService findService(UUID uuid) {
        // Returns null before initService or for a null UUID, so GattChannel.enable returns false
        // instead of throwing.
        if (gatt == null || uuid == null) {
            return null;
        }
        return gatt.getService(uuid);
    }

    /**
     * Returns false without writing if any argument is null; true only means the write was
     * started, and completion arrives through onCharacteristicWrite.
     */
    final boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (gatt == null || characteristic == null || value == null) {
            return false;
        }
        characteristic.setValue(value);
        return gatt.writeCharacteristic(characteristic);
    }

    final boolean setNotify(BluetoothGattCharacteristic characteristic, boolean enable) {
        if (gatt == null || characteristic == null) {
            return false;
        }
        return gatt.setCharacteristicNotification(characteristic, enable);
    }

    /**
     * 通道启用
     */
    final boolean enableNotify(BluetoothGattCharacteristic characteristic, BluetoothGattDescriptor descriptor) {
        // Held while writing and waiting; onDescriptorWrite takes the same lock, so it can record
        // the result only once wait releases it.
        synchronized (lock) {
            if (characteristic == null || descriptor == null) {
                return false;
            }
            gatt.setCharacteristicNotification(characteristic, true);
            // 数据值输入
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            descriptorWriteDone = false;
            // 写入描述符
            gatt.writeDescriptor(descriptor);
            //等待结果
            if (!descriptorWriteDone) {
                try {
                    // Without a successful confirmation within 2000 ms the method returns false.
                    lock.wait(2000); //when device not exists, no response if onDescriptorWrite
                } catch (InterruptedException e) {
                }
            }
            if (!descriptorWriteDone) {
                return false;
            }
            return true;
        }
    }

    public void close() {
        //cancel notify
        for (GattChannel ch : channels) {
            ch.disable();
        }
        if (gatt != null) {
            gatt.close();
        }
    }

    /**
     * initService must have run first, since the reader's constructor calls setListener on the
     * channel; each call makes a new reader whose listener replaces the previous one's, so only
     * the newest reader receives replies.
     */
    public BleReader getBleReader() {
        return new BleReader(qppChannel);
    }

    //===============================================Service Ready Callback===============================================
    public abstract static class Callback {
        public void onServiceInited(boolean success) {
        }

        public void onDeviceConnected() {
        }

        public void onDeviceDisconnected() {
        }
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    private static final class GattCallback extends BluetoothGattCallback {
        private ServiceManager manager;

        /**
         * On connect, discovery is started and onServicesDiscovered carries on the setup.
         */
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
                // Runs on its own thread because each enable waits for onDescriptorWrite, which
                // arrives through this callback object.
                new Thread(new Runnable() {
                    final public void run() {
                        manager.servicesReady = true;
                        for (GattChannel channel : manager.channels) {
                            // The first channel that fails stops the loop and reports failure;
                            // success is reported from onDescriptorWrite instead.
                            if (!channel.enable()) {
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
            // Stops at the first channel whose UUID matches; onWriteDone returns false for the
            // others.
            for (GattChannel channel : manager.channels) {
                if (channel.onWriteDone(uuid)) {
                    break;
                }
            }
        }

        public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            UUID uuid = characteristic.getUuid();
            byte[] value = characteristic.getValue();
            for (GattChannel channel : manager.channels) {
                if (channel.onNotify(uuid, value)) {
                    break;
                }
            }
        }

        public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

            synchronized (manager.lock) {
                manager.descriptorWriteDone = status == BluetoothGatt.GATT_SUCCESS;
                manager.descriptorWriteCount++;
                // With the single channel that initService registers, this runs after every
                // descriptor write: success is reported only if discovery set servicesReady and
                // the write succeeded, and servicesReady is then cleared so a later write does not
                // report again.
                if (manager.descriptorWriteCount == 1) {
                    manager.descriptorWriteCount = 0;
                    if (manager.servicesReady && manager.descriptorWriteDone) {
                        if (manager.callback != null) {
                            manager.callback.onServiceInited(true);
                        }
                    }
                    manager.servicesReady = false;
                }
                // Wakes enableNotify whether or not the write succeeded; it reads
                // descriptorWriteDone to decide its result.
                manager.lock.notifyAll();
            }
        }

        GattCallback(ServiceManager manager) {
            this.manager = manager;
        }
    }
}
