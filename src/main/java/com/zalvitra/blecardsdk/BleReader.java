/*
 * Drives a card reader over a GATT channel. transmit wraps a card command in a framed packet,
 * masks it, and writes it in acknowledged 20-byte blocks. It then blocks until the notification
 * listener has assembled the full reply. The listener and transmit share receiveLock and the
 * receive fields, so notifications that arrive while a request is being written wait until
 * transmit starts waiting. Each reply carries a battery reading that transmit turns into a 0 to
 * 100 level. A send failure, timeout, short reply or checksum mismatch ends in a ReaderException
 * through fail.
 */
package com.zalvitra.blecardsdk;

import com.zalvitra.blecardsdk.exception.ReaderException;

/**
 * 蓝牙读卡器
 *
 */
public class BleReader extends Reader {
    /**
     * 0：SLE4442 卡
     */
    public static final int CARD_TYPE_4442 = 0;
    /**
     * 1：CPU 卡
     */
    public static final int CARD_TYPE_CPU = 1;

    /**
     * waiting for response
     */
    private final Object receiveLock = new Object();
    /**
     * Upper bound in milliseconds for the single wait on a reply; setTimeout changes it for later
     * calls.
     */
    private long timeoutMs = 2000;
    /**
     * Set by the listener once a whole reply is buffered; transmit clears it before each send and
     * checks it after waiting.
     */
    private boolean responseReceived = false;
    /**
     * mark the send thread as finished
     */
    private boolean sendFinished = false;

    /**
     * Bytes of the current reply gathered so far; 0 means the next notification is treated as the
     * start of a reply.
     */
    private int receivedLength = 0;
    /**
     * Assembly area for one reply; its 300 bytes cap the accepted length field at 294.
     */
    private byte[] receiveBuffer = new byte[300];
    /**
     * 应用层接收到的指令长度(不包括协议头尾的6个字节)
     */
    private int expectedLength = 0;
    /**
     * Copy of the last complete reply, still masked; transmit unmasks and checks it.
     */
    private byte[] response;

    /**
     * 卡类型
     * 0：SLE4442 卡
     * 1：CPU 卡
     */
    private int cardType = CARD_TYPE_4442;

    private QppChannel channel;
    //======split blocks======
    private int blockSize;
    /**
     * Cleared before each block write and set by onWriteDone; guarded by ackLock.
     */
    private boolean ackReceived = true;
    private final Object ackLock = new Object();
    /**
     * Longest wait in milliseconds for one block's write confirmation.
     */
    private int ackTimeoutMs;

    private StringBuilder log = new StringBuilder("");

    /**
     * Registers this reader's listener on the channel, replacing any earlier listener, and fixes
     * the block size at 20 bytes and the per-block wait at 1000 ms.
     */
    BleReader(QppChannel channel) {
        this.channel = channel;
        channel.setListener(receiver);
        ackTimeoutMs = 1000;
        blockSize = 20;
    }


    /**
     * For a CPU card, converts a hex string into a command, two characters per byte, and returns
     * what transmit gives back; other card types get null.
     */
    @Override
    public byte[] reset() throws ReaderException {
        if (cardType == CARD_TYPE_CPU) {
            byte[] data = new byte["".length() / 2];
            for (int i = 0; i < data.length; i++) {
                String arg = "" + "".substring(i * 2,
                        i * 2 + 2);
                data[i] = (byte) Integer.parseInt(arg, 16);
            }
            byte[] back = transmit(data);
            GattChannel.toHexSpaced(back);
            return back;
        }
        return null;
    }


    /**
     * Holds receiveLock for the whole exchange, so only one request is in flight and the listener
     * can touch the receive fields only while this thread waits.
     */
    @Override
    public byte[] transmit(byte[] data) throws ReaderException {
        synchronized (receiveLock) {
            //reset receive fields
            receivedLength = 0;
            responseReceived = false;
            sendFinished = false;
            //log
            log.setLength(0);
            GattChannel.toHexSpaced(data);
            //===============request packet===============
            int packetLength = data.length + 6;
            // Frame is start byte, card type, 16-bit big-endian payload length, payload, XOR
            // checksum, end byte; a 5-byte command gives an 11-byte packet whose checksum at index
            // 9 covers indices 0 to 8.
            byte[] packet = new byte[packetLength];

            packet[0] = (byte) 0x12;//起始byte
            packet[1] = (byte) cardType;//卡片类型
            packet[2] = (byte) ((data.length >> 8) & 0xff);//长度高八位
            packet[3] = (byte) (data.length & 0xff);//长度低八位
            System.arraycopy(data, 0, packet, 4, data.length);
            packet[packetLength - 2] = checksum(packet, 0, packetLength - 2);
            packet[packetLength - 1] = (byte) 0x16;

            // 数据发送到读卡器
            packet = scramble(packet);
            // sendFinished is set before failing so the listener ignores anything that arrives for
            // this aborted request.
            if (!sendChunked(packet)) {
                sendFinished = true;
                fail("");
            }
            //等待拿回响应结果
            if (!responseReceived) {
                try {
                    // wait releases receiveLock, which is what lets onReceive run and fill the
                    // buffer; it returns on notifyAll or after timeoutMs, and a timeout of 0 waits
                    // without limit as Object.wait(0) does.
                    receiveLock.wait(timeoutMs);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                }
            }
            // From here notifications are dropped until the next transmit clears the flag.
            sendFinished = true;
            //check result
            if (!responseReceived) {
                receivedLength = 0;
                fail("");
            }
            final int rLength = response.length;
            // A valid reply has at least the 4 header bytes, 2 battery bytes, checksum and end
            // byte, so anything under 8 bytes is rejected.
            if (rLength < 8) {
                fail("");
            }
            // Masking undoes itself: the checksum byte is left as is, so XORing with the same mask
            // restores the plain bytes before the checksum is recomputed.
            byte[] tempResponse = scramble(response);
            if (tempResponse[rLength - 2] != checksum(tempResponse, 0, rLength - 2)) {
                fail("");
            }
            //remove the header and footer
            byte[] result = new byte[rLength - 8];
            // Reply layout is 4 header bytes, payload, 2 battery bytes, checksum, end byte; a
            // 12-byte reply yields payload indices 4 to 7 and battery bytes 8 and 9.
            System.arraycopy(tempResponse, 4, result, 0, rLength - 8);
            byte[] levelData = new byte[2]; //电量水平数据
            //获取电量
            System.arraycopy(tempResponse, rLength - 4, levelData, 0, 2);
            int value = (readShort(levelData, 0) & 0xffff);
            // Maps the unsigned reading linearly onto a percentage, e.g. 2550 gives (350 / 700) *
            // 100 = 50; the next lines clamp it to 0..100.
            float level = ((value - 2200.0f) / 700.0f) * 100.0f; //2200:低电量部分，2900:高电量部分
            int batteryLevel = (int) level;
            batteryLevel = batteryLevel >= 100 ? 100 : batteryLevel;
            batteryLevel = batteryLevel <= 0 ? 0 : batteryLevel;
            this.batteryLevel = batteryLevel;
            // The listener is called on the transmitting thread while receiveLock is still held.
            if (batteryListener != null) {
                batteryListener.onBatteryLevelNotified(batteryLevel);
            }
            GattChannel.toHexSpaced(result);
            return result;
        }

    }

    public void setTimeout(long timeOut) {
        this.timeoutMs = timeOut;
    }

    /**
     * Reads a signed big-endian 16-bit value; returns 0 when the two bytes are not both inside the
     * array, which the listener treats as an empty header.
     */
    private static short readShort(byte[] data, int offset) {
        if (offset < 0 || offset + 1 >= data.length) {
            return 0;
        }
        return (short) ((data[offset] << 8) | (data[offset + 1] & 0xff));
    }

    /**
     * XORs every byte with the complement of the checksum byte, then restores the two length bytes
     * and the checksum so the receiver can still read the length and undo the mask; e.g. checksum
     * 0x0F gives mask 0xF0.
     */
    private static byte[] scramble(byte[] data) {
        byte[] result = new byte[data.length];
        byte val = data[data.length - 2];
        byte mask = (byte) ~val;

        System.arraycopy(data, 0, result, 0, result.length);
        for (int i = 0; i < data.length; i++) {
            result[i] ^= mask;
        }

        result[2] = data[2];
        result[3] = data[3];
        result[result.length - 2] = data[data.length - 2];

        return result;
    }

    /**
     * Rebuilds one reply from notifications of any size: the first supplies the length field,
     * later ones are appended until 6 plus that length bytes are held, and then the waiting
     * transmit is woken.
     */
    private PacketListener receiver = new PacketListener() {

        @Override
        public void onReceive(byte[] data) {
            synchronized (receiveLock) {
                // Notifications outside an active request, or with no value, are ignored.
                if (sendFinished || data == null) {
                    return;
                }
                //first packet
                if (receivedLength == 0) {
                    // The length bytes are never masked, so they can be read before the whole
                    // reply is in; the length covers everything except the 4-byte head and 2-byte
                    // tail.
                    expectedLength = readShort(data, 2);
                    if (expectedLength == 0) {
                        return;
                    }
                    if (expectedLength < 0 || 6 + expectedLength > receiveBuffer.length) {
                        return;
                    }
                }
                // An oversized or overlong chunk drops what was collected, so the next
                // notification is read as a new header.
                if (receivedLength + data.length > receiveBuffer.length
                        || receivedLength + data.length > 6 + expectedLength) {
                    receivedLength = 0;
                    return;
                }
                //put packet to receiveBuffer
                System.arraycopy(data, 0, receiveBuffer, receivedLength,
                        data.length);
                receivedLength = receivedLength + data.length;
                //check if complete
                if (receivedLength == (6 + expectedLength)) {
                    //complete
                    response = new byte[receivedLength];
                    System.arraycopy(receiveBuffer, 0, response, 0, receivedLength);
                    // Cleared so a stray notification after this one is read as a new header
                    // rather than appended.
                    receivedLength = 0;
                    responseReceived = true;
                    receiveLock.notifyAll();
                }
            }
        }

        // Wakes sendChunked once the channel confirms a block write.
        @Override
        public void onWriteDone() {
            synchronized (ackLock) {
                ackReceived = true;
                ackLock.notifyAll();
            }
        }
    };

    /**
     * XORs data[0] through data[offset + length - 1]; every call passes offset 0, so it covers the
     * first length bytes.
     */
    private static byte checksum(byte[] data, int offset, int length) {
        byte result = 0;
        for (int i = 0; i < length + offset; ++i) {
            result ^= data[i];
        }
        return result;
    }


    /**
     * Sets the type byte of later request frames; CARD_TYPE_CPU also switches reset to sending a
     * command.
     */
    public void setCardType(int type) {
        this.cardType = type;
    }

    /**
     * Packets under 20 bytes go out in one write. Longer ones go out as full 20-byte blocks, each
     * confirmed within ackTimeoutMs before the next, then the leftover bytes without waiting; a
     * 31-byte packet is one confirmed 20-byte block and an 11-byte write. Returns false on a
     * rejected write or missing confirmation.
     */
    private boolean sendChunked(byte[] data) {
        int chunks = data.length / blockSize;
        int remains = data.length % blockSize;
        if (chunks == 0) {//不足一个块时直接发送
            return channel.write(data);
        } else {
            int pos = 0;
            for (int i = 0; i < chunks; i++) {
                byte[] block = new byte[blockSize];
                System.arraycopy(data, pos, block, 0, block.length);
                synchronized (ackLock) {
                    // Cleared while ackLock is held, so onWriteDone can set it only after wait
                    // releases the lock.
                    ackReceived = false;
                    if (!channel.write(block)) {
                        return false;
                    }
                    // we need to wait for ack
                    if (!ackReceived) { //avoid thread switch
                        try {
                            ackLock.wait(ackTimeoutMs);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                    }
                    if (ackReceived) { //ack received
                        pos += blockSize;
                    } else {
                        return false;
                    }
                }
            }
            byte[] lastBlock = new byte[remains];
            System.arraycopy(data, pos, lastBlock, 0, lastBlock.length);
            return channel.write(lastBlock);
        }
    }

    /**
     * Last level computed by transmit, 0 to 100.
     */
    private int batteryLevel;

    //===================================================Support for Battery Level===================================================
    public interface BatteryLevelListener {
        /**
         * when battery level is notified
         *
         * @param currentLevel 0-100
         */
        void onBatteryLevelNotified(int currentLevel);
    }

    /**
     * Optional; when null, levels are only stored.
     */
    private BatteryLevelListener batteryListener;

    public void setBatteryLevelListener(BatteryLevelListener l) {
        this.batteryListener = l;
    }
}
