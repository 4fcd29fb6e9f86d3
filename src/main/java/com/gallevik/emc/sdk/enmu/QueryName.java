package com.gallevik.emc.sdk.enmu;

/**
 * 设备的查询指令
 */
public enum QueryName {
    /**
     * 设备状态
     */
    DEVICE_STATUS
    ;

}
