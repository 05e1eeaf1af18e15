/*
 * Checked exception that carries only a message, with no extra fields.
 */
package com.zalvitra.blecardsdk.exception;

/**
 * 设备异常
 */
public class ReaderException extends Exception{

    public ReaderException(String msg) {
        super(msg);
    }
}
