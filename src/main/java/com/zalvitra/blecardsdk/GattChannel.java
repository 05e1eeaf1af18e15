/*
 * Binds one GATT service's write and notify characteristics to a PacketListener. enable looks up
 * both characteristics and switches notifications on, and write sends bytes through the
 * ServiceManager. onNotify and onWriteDone forward events only when the characteristic UUID
 * matches. Subclasses set the three UUIDs before enable runs, and the static helpers format bytes
 * as uppercase hex.
 */
package com.zalvitra.blecardsdk;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

class GattChannel {
    public UUID serviceUuid;
    public UUID writeUuid;
    public UUID notifyUuid;
    /**
     * True after a successful descriptor write; lets enable skip turning notifications on again
     * until disable clears it.
     */
    private boolean enabled = false;
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic notifyCharacteristic;
    private PacketListener listener;
    private ServiceManager manager;

    public GattChannel(ServiceManager mgr) {
        manager = mgr;
    }


    /**
     * Returns false if the service or either characteristic is missing or notifications could not
     * be switched on; the descriptor write blocks in ServiceManager.enableNotify until confirmed
     * or timed out, and ServiceManager calls this on its own thread.
     */
    public final boolean enable() {
        BluetoothGattService service = manager.findService(serviceUuid);
        if (service != null) {
            writeCharacteristic = service.getCharacteristic(writeUuid);
            if (writeCharacteristic == null) {
                return false;
            }
            notifyCharacteristic = service.getCharacteristic(notifyUuid);
            if (notifyCharacteristic == null) {
                return false;
            }
            if (!enabled) {
                boolean ret = manager.setNotify(notifyCharacteristic, true);
                if (ret) {
                    // The standard client characteristic configuration descriptor; writing it asks
                    // the peripheral to send notifications.
                    BluetoothGattDescriptor notifyDescriptor = notifyCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                    if (notifyDescriptor != null) {
                        notifyDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        boolean written = manager.enableNotify(notifyCharacteristic, notifyDescriptor);
                        if (written) {
                            enabled = true;
                            return true;
                        }
                    }
                }
                return false;
            }
            return true;
        }
        return false;
    }

    public final boolean write(byte[] value) {
        return manager.writeCharacteristic(writeCharacteristic, value);
    }

    public final void setListener(PacketListener newListener) {
        listener = newListener;
    }

    public final void disable() {
        manager.setNotify(notifyCharacteristic, false);
        enabled = false;
    }

    /**
     * Returns true when the UUID is this channel's notify characteristic, which ends
     * ServiceManager's search over its channels; the listener is read once into a local so a
     * concurrent setListener cannot null it between check and call.
     */
    public final boolean onNotify(UUID charUuid, byte[] value) {
        if (!charUuid.equals(notifyUuid)) {
            return false;
        }
        PacketListener listener = this.listener;
        if (listener != null) {
            listener.onReceive(value);
        }
        return true;
    }

    public final boolean onWriteDone(UUID charUuid) {
        if (!charUuid.equals(writeUuid)) {
            return false;
        }
        PacketListener listener = this.listener;
        if (listener != null) {
            listener.onWriteDone();
        }
        return true;
    }

    /**
     * Two uppercase hex digits per byte with no separator, e.g. {0x0A, 0xFF} gives "0AFF".
     */
    public static String toHex(byte[] data) {
        StringBuffer sb = new StringBuffer(data.length);
        for (int i = 0; i < data.length; i++) {
            int value = 0xff & data[i];
            String hexValue = Integer.toHexString(value);
            if (hexValue.length() < 2) sb.append(0);
            sb.append(hexValue.toUpperCase());
        }
        return sb.toString();
    }

    /**
     * Converts bytes to a hex string separated by spaces. (e.g. "0A 0A")
     */
    public static String toHexSpaced(byte[] data) {
        StringBuffer sb = new StringBuffer(data.length);
        for (int i = 0; i < data.length; i++) {
            int value = 0xff & data[i];
            String hexValue = Integer.toHexString(value);
            if (hexValue.length() < 2) sb.append(0);
            sb.append(hexValue.toUpperCase());
            if (i < (data.length - 1)) {
                sb.append(" "); //splitter
            }
        }
        return sb.toString();
    }
}
