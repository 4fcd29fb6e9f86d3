/*
 * Describes one device's online state within a product; ClientHandler binds D frames to it for
 * deviceOnOff, and the tests read status query results as a list of it. online is a Boolean
 * object, so it can be null, and unboxing it then throws.
 */
package com.gallevik.emc.sdk.dto;

/**
 * <p>设备上下线</p>
 */
public class DeviceOnOffDTO {

    /**
     * 产品ID
     */
    private String productId;
    /**
     * 设备ID
     */
    private String deviceId;
    /**
     * true 上线，false 下线
     */
    private Boolean online;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public Boolean getOnline() {
        return online;
    }

    public void setOnline(Boolean online) {
        this.online = online;
    }

    @Override
    public String toString() {
        return "DeviceOnOffDTO{" +
                "productId=" + productId +
                ", deviceId=" + deviceId +
                ", online=" + online +
                '}';
    }
}
