/*
 * Builds the memory-card commands that read and write the main, protected and secure areas and
 * check the password, and sends each through a Reader. Every command is a 5-byte header (class
 * 0x00, instruction, 0x00, address, length) followed by any data. Every reply goes through
 * transmitChecked, which throws APDUException unless the last two bytes are 90 00. Read methods
 * then strip those two status bytes, and write methods return nothing. Addresses and lengths are
 * range-checked before sending.
 */
package com.zalvitra.blecardsdk;

import com.zalvitra.blecardsdk.exception.APDUException;
import com.zalvitra.blecardsdk.exception.ReaderException;

import java.util.Arrays;

/**
 * <p>
 * 逻辑卡实例
 * </p>
 *
 */
public class LogicCard {


    /**
     * Size of the main area; readBlock and writeBlock reject ranges that end past it.
     */
    public static final int MAX_LENGTH = 256;
    public static final int PROTECTED_BLOCK_LENGTH = 32;
    public static final int SECURE_BLOCK_LENGTH = 4;
    private Reader reader;

    public LogicCard(Reader reader) {
        this.reader = reader;
    }

    /**
     * 读数据块
     * logic block read
     *
     * @param start 起始地址
     * @param len   读取长度
     * @return 地址起始的区域的长度内的数据
     */
    public byte[] readBlock(int start, int len) throws APDUException, ReaderException {
        // start 250 with len 6 ends at 256 and passes, while len 7 is rejected; start stays within
        // 0..255, so its byte cast below is exact.
        if ((start < 0) || (len <= 0) || ((start + len) > MAX_LENGTH)) { //最大的地址是256
            throw new IllegalArgumentException("");
        }
        byte[] command = new byte[]{0x00, 0x30, 0x00, 0x00, 0x00};
        command[3] = (byte) start;
        command[4] = (byte) len;
        return transmitAndStrip(command);
    }

    /**
     * 写数据块
     *
     * @param address 地址
     * @param len     数据长度
     * @param data    数据
     * @throws APDUException 通讯异常
     */
    public void writeBlock(int address, int len, byte[] data) throws APDUException, ReaderException {
        if ((address < 0) || (len <= 0) || ((address + len) > MAX_LENGTH)) {
            throw new IllegalArgumentException("");
        }
        byte[] command = new byte[(5 + len)];
        command[0] = 0x00;
        command[1] = (byte) 0x38;
        command[2] = 0x00;
        command[3] = (byte) address;
        command[4] = (byte) len;
        // data must hold at least len bytes or arraycopy throws IndexOutOfBoundsException; extra
        // bytes are ignored.
        System.arraycopy(data, 0, command, 5, len);
        transmitChecked(command);
    }

    /**
     * 保护区数据块读取
     *
     * @return 保护区数据块
     * @throws APDUException 读取失败
     */
    public byte[] readProtectedBlock() throws APDUException, ReaderException {
        //读取
        byte[] command = new byte[]{0x00, 0x34, 0x00, 0x00, 0x04};
        return transmitAndStrip(command);
    }

    /**
     * 保护区数据块写入
     */
    public void writeProtectedBlock(int address, int len, byte[] data) throws APDUException, ReaderException {
        // Same shape as writeBlock but with instruction 0x3C and a 32-byte limit.
        if ((address < 0) || (len <= 0) || ((address + len) > PROTECTED_BLOCK_LENGTH)) { //保护区有32个字节
            throw new IllegalArgumentException("");
        }
        byte[] command = new byte[(5 + len)];
        command[0] = 0x00;
        command[1] = 0x3C;//写保护区
        command[2] = 0x00;
        command[3] = (byte) address;
        command[4] = (byte) len;
        System.arraycopy(data, 0, command, 5, len);
        transmitChecked(command);
    }

    /**
     * 读安全区
     *
     * @return 安全区数据
     * @throws APDUException 读取异常
     */
    public byte[] readSecureBlock() throws APDUException, ReaderException {
        byte[] command = new byte[]{0x00, 0x31, 0x00, 0x00, 0x04};
        return transmitAndStrip(command);
    }

    /**
     * 写安全区
     *
     * @throws APDUException 写入异常
     */
    public void writeSecureBlock(int address, int len, byte[] data) throws APDUException, ReaderException {
        // Writes stay inside the 4 bytes, e.g. address 1 allows len up to 3.
        if ((address < 0) || (len <= 0) || ((address + len) > SECURE_BLOCK_LENGTH)) { //安全区有4个字节
            throw new IllegalArgumentException("");
        }
        byte[] command = new byte[(5 + len)];
        command[0] = 0x00;
        command[1] = 0x39;// 写操作
        command[2] = 0x00;
        command[3] = (byte) address;
        command[4] = (byte) len;
        System.arraycopy(data, 0, command, 5, len);
        transmitChecked(command);
    }

    /**
     * 校验密码
     *
     * @param psw 密码
     * @throws APDUException   校验密码失败
     */
    public void checkPW(byte[] psw) throws APDUException, ReaderException {
        // Exactly 3 bytes are accepted, matching the length byte already set in the header they
        // are appended to.
        if (psw.length != 3) {
            throw new IllegalArgumentException("");
        }
        byte[] command = new byte[]{
                (byte) 0x00, (byte) 0x33, (byte) 0x00, (byte) 0x00, (byte) 0x03
        };
        command = Arrays.copyOf(command, command.length + psw.length);
        System.arraycopy(psw, 0, command, 5, psw.length);
        transmitChecked(command);
    }

    /**
     * 传输数据
     *
     * @param capdu 智能卡 APDU
     * @return 去掉状态字的响应数据
     */
    private byte[] transmitAndStrip(byte[] capdu) throws APDUException, ReaderException {
        // transmitChecked has already read a two-byte status here, so the reply has at least two
        // bytes; a bare 90 00 gives an empty array.
        byte[] rapdu = transmitChecked(capdu);
        int respLength = rapdu.length - 2;//最后两字节为状态字(9000表示成功)
        byte[] result = new byte[respLength];
        System.arraycopy(rapdu, 0, result, 0, respLength);
        return result;
    }

    /**
     * 传输数据并检验
     *
     * @param capdu 智能卡 APDU
     * @return 完整的响应数据
     */
    private byte[] transmitChecked(byte[] capdu) throws ReaderException, APDUException {
        // BleReader returns only the payload, so the status word is its last two bytes.
        byte[] rapdu = reader.transmit(capdu);
        byte[] sw;
        if (rapdu.length == 2) {
            sw = rapdu;
        }//最后两字节为状态字
        else {
            sw = new byte[]{
                    rapdu[rapdu.length - 2], rapdu[rapdu.length - 1]
            };
        }
        // Each non-success status becomes an Exception whose message the catch below wraps,
        // together with the command and reply in hex, into one APDUException.
        try {
            if ((sw[0] == (byte) 0x90) && (sw[1] == 0x00)) {

            } else if ((sw[0] == 0x67) && (sw[1] == 0x00)) {
                throw new Exception("");

            } else if ((sw[0] == 0x6E) && (sw[1] == 0x00)) {//不支持的CLA
                throw new Exception("");

            } else if ((sw[0] == 0x6A) && (sw[1] == (byte) 0x86)) {//P1或P2参数错误
                throw new Exception("");

            } else if ((sw[0] == (byte) 0x93) && (sw[1] == 0x03)) {
                throw new Exception("");

            } else if ((sw[0] == 0x62) && (sw[1] == (byte) 0x83)) {
                throw new Exception("存储的数据受保护");//保护区写

            } else if ((sw[0] == 0x69) && (sw[1] == (byte) 0x82)) {
                throw new Exception("");

            } else if ((sw[0] == 0x65) && (sw[1] == (byte) 0x81)) {
                throw new Exception("");

            } else if ((sw[0] == 0x69) && (sw[1] == (byte) 0x84)) {
                throw new Exception("与参考数据不一致");//密码不对

            } else if ((sw[0] == 0x63) && (((sw[1]) & 0xF0) == 0xC0)) {
                // Low nibble is a remaining-tries count, e.g. 63 C2 gives the message "2".
                throw new Exception((sw[1] & 0x0F) + "");
                //检验密码失败,返回包含剩余次数
            } else {
                // Any other status is reported as its hex text, e.g. "6D00".
                throw new Exception((GattChannel.toHex(sw) + ""));
            }
        } catch (Exception e) {
            throw new APDUException(e.getMessage(), GattChannel.toHex(capdu), GattChannel.toHex(rapdu));
        }
        return rapdu;
    }

}
