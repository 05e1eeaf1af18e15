/*
 * Base reader type: transmit exchanges one command and reply; reset and powerOff do nothing unless
 * overridden.
 */
package com.zalvitra.blecardsdk;

import com.zalvitra.blecardsdk.exception.ReaderException;

public abstract class Reader {
    public byte[] reset() throws ReaderException {
        return null;
    }

    public void powerOff() throws ReaderException {
    }

    /**
     * 发送命令并获得返回
     * @param cmd 完整的指令及附带的数据包
     * @return 响应数据
     * @throws ReaderException 碰到连接通讯之间的异常
     */
    public abstract byte[] transmit(byte[] cmd) throws ReaderException;

    /**
     * Always throws, so callers can treat it as ending the method.
     */
    protected static void fail(String msg) throws ReaderException {
        throw new ReaderException(msg + "");
    }
}
