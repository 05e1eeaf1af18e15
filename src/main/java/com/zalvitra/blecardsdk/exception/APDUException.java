/*
 * Checked exception that keeps, beside its message, the APDU command string and the response
 * string from a failed exchange.
 */
package com.zalvitra.blecardsdk.exception;

public class APDUException extends Exception {

    private String apdu;
    private String response;

    /**
     * Stores both strings as given, unchecked, so getters may return null.
     */
    public APDUException(String msg, String apdu, String response) {
        super(msg);
        this.apdu = apdu;
        this.response = response;
    }

    public String getApdu() {
        return apdu;
    }

    public String getResponse() {
        return response;
    }
}
