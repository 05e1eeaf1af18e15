package com.zalvitra.blecardsdk;

import java.util.UUID;

final class QppChannel extends GattChannel {
    /**
     * Constructor
     */
    public QppChannel(ServiceManager mgr) {
        super(mgr);
        serviceUuid = UUID.fromString("");//服务UUID

        writeUuid = UUID.fromString("");//写特征UUID

        this.notifyUuid = UUID.fromString("");//通知特征UUID
    }
}
