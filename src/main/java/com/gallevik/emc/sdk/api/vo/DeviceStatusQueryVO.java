/*
 * Holds the parameters of a device status query as plain fields; a caller sets either appIds, or
 * appId together with deviceId, and the accessors themselves check neither choice.
 */
package com.gallevik.emc.sdk.api.vo;

import java.util.Set;

/**
 * <p>设备状态查询参数：多个产品，或一个产品的一个设备</p>
 */
public class DeviceStatusQueryVO {

    /**
     * 产品ID集合
     */
    private Set<String> appIds;
    /**
     * 产品ID
     */
    private String appId;
    /**
     * 设备ID
     */
    private String deviceId;

    public Set<String> getAppIds() {
        return appIds;
    }

    public void setAppIds(Set<String> appIds) {
        this.appIds = appIds;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
