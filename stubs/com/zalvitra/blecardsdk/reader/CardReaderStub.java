/*
 * Stand-in for the Bluetooth LE card reader (a device, not rebuilt): it runs under Robolectric, hooked with
 * ShadowBluetoothDevice.setGattConnectionInterceptor. It gives the connection the reader's GATT table, answers
 * the frames written to its QPP channel as the reader does, and holds the cards: a CPU card (type 1 frames)
 * and an SLE4442 card (type 0 frames, see Sle4442Card).
 */
package com.zalvitra.blecardsdk.reader;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Random;
import java.util.UUID;

public final class CardReaderStub implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
    private static final UUID QPP_SERVICE = UUID.fromString("0000fee9-0000-1000-8000-00805f9b34fb");
    private static final UUID QPP_WRITE = UUID.fromString("d44bc439-abfd-45a2-b575-925416129600");
    private static final UUID QPP_NOTIFY = UUID.fromString("d44bc439-abfd-45a2-b575-925416129601");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final UUID GENERIC_ACCESS = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
    /** the CPU card's answer to reset */
    public static final byte[] ATR = {0x3B, 0x68, 0x00, 0x00, 0x00, 0x73, (byte) 0xC8, 0x40, 0x00, 0x00, (byte) 0x90, 0x00};

    private final boolean hasQppService;
    private final Sle4442Card sle4442 = new Sle4442Card();
    private final Random random = new Random();
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;
    private int millivolts = 2800;
    private boolean silent;

    /**
     * @param hasQppService false for a device whose GATT table lacks the QPP service
     */
    public CardReaderStub(boolean hasQppService) {
        this.hasQppService = hasQppService;
    }

    public void setBatteryMillivolts(int millivolts) {
        this.millivolts = millivolts;
    }

    /** a silent reader takes the frames and answers none */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    /** the link drops */
    public void drop() {
        shadowOf(gatt).notifyDisconnection(gatt.getDevice().getAddress());
    }

    @Override
    public void onNewGattConnection(final BluetoothGatt gatt) {
        this.gatt = gatt;
        final ShadowBluetoothGatt shadow = shadowOf(gatt);
        app = shadow.getGattCallback();
        shadow.setGattCallback(relay);
        BluetoothGattService service;
        if (hasQppService) {
            service = new BluetoothGattService(QPP_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(QPP_WRITE,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            notify = new BluetoothGattCharacteristic(QPP_NOTIFY,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            notify.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(notify);
            shadow.allowCharacteristicNotification(notify);
        } else {
            service = new BluetoothGattService(GENERIC_ACCESS, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        }
        shadow.addDiscoverableService(service);
        // a real link comes up after connectGatt has returned
        new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(gatt.getDevice().getAddress()));
    }

    /** passes every callback on to the library's one, and reads the frames out of its writes */
    private final BluetoothGattCallback relay = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicWrite(g, characteristic, status);
            if (QPP_WRITE.equals(characteristic.getUuid())) {
                received(characteristic.getValue());
            }
        }
    };

    private void received(byte[] bytes) {
        frame.write(bytes, 0, bytes.length);
        byte[] f = frame.toByteArray();
        if (f.length < 4 || f.length < 6 + (((f[2] & 0xff) << 8) | (f[3] & 0xff))) {
            return;
        }
        frame.reset();
        scramble(f);
        byte chk = 0;
        for (int i = 0; i < f.length - 2; i++) {
            chk ^= f[i];
        }
        if (silent || f[0] != 0x12 || f[f.length - 1] != 0x16 || chk != f[f.length - 2]) {
            return;
        }
        byte[] command = Arrays.copyOfRange(f, 4, f.length - 2);
        answer(f[1], f[1] == 1 ? cpuCard(command) : sle4442.process(command));
    }

    private void answer(byte type, byte[] reply) {
        int len = reply.length + 2;
        byte[] out = new byte[len + 6];
        out[0] = 0x12;
        out[1] = type;
        out[2] = (byte) (len >> 8);
        out[3] = (byte) len;
        System.arraycopy(reply, 0, out, 4, reply.length);
        out[len + 2] = (byte) (millivolts >> 8);
        out[len + 3] = (byte) millivolts;
        for (int i = 0; i < len + 4; i++) {
            out[len + 4] ^= out[i];
        }
        out[len + 5] = 0x16;
        scramble(out);
        for (int pos = 0; pos < out.length; pos += 20) {
            byte[] chunk = Arrays.copyOfRange(out, pos, Math.min(out.length, pos + 20));
            notify.setValue(chunk);
            app.onCharacteristicChanged(gatt, notify, chunk);
        }
    }

    /** on the air every byte but the length and the checksum is XORed with ~checksum, both ways */
    private static void scramble(byte[] f) {
        byte mask = (byte) ~f[f.length - 2];
        for (int i = 0; i < f.length; i++) {
            if (i != 2 && i != 3 && i != f.length - 2) {
                f[i] ^= mask;
            }
        }
    }

    private byte[] cpuCard(byte[] command) {
        if (command.length == 0) {
            return ATR.clone();
        }
        if (command.length == 5 && command[0] == 0 && command[1] == (byte) 0x84 && command[2] == 0 && command[3] == 0) {
            byte[] challenge = new byte[(command[4] & 0xff) + 2];
            random.nextBytes(challenge);
            challenge[challenge.length - 2] = (byte) 0x90;
            challenge[challenge.length - 1] = 0x00;
            return challenge;
        }
        return new byte[]{0x6D, 0x00};
    }
}
