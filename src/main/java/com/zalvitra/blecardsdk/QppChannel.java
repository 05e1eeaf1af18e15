/*
 * Fixes the service, write and notify UUIDs of the reader's GATT channel; GattChannel.enable looks
 * them up after service discovery.
 */
package com.zalvitra.blecardsdk;

import java.util.UUID;

final class QppChannel extends GattChannel {
    /**
     * Constructor
     */
    public QppChannel(ServiceManager mgr) {
        super(mgr);
        serviceUuid = UUID.fromString("0000fee9-0000-1000-8000-00805f9b34fb");//服务UUID

        writeUuid = UUID.fromString("d44bc439-abfd-45a2-b575-925416129600");//写特征UUID

        this.notifyUuid = UUID.fromString("d44bc439-abfd-45a2-b575-925416129601");//通知特征UUID
    }
}
