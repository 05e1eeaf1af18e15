package com.zalvitra.blecardsdk;

abstract class PacketListener {
    /**
     * called for each received packet; a response may arrive in several packets
     */
    public void onReceive(byte[] data) {
    }

    /**
     * callback for write
     */
    public void onWriteDone() {
    }
}
