/*
 * Holds one command request: product, optional device, command text and msgId. The tests show
 * singleSend fills msgId and returns it, and refuses a request whose msgId is already set, so
 * callers leave it null.
 */
package com.gallevik.emc.sdk.dto;

/**
 * <p>指令下发请求</p>
 */
public class CommandReqDTO {

    /**
     * 产品ID
     */
    private String appId;
    /**
     * 设备ID，群发时为空
     */
    private String deviceId;
    /**
     * 设备指令
     */
    private String command;
    /**
     * 消息ID，发送时由 SDK 生成
     */
    private Long msgId;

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

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public Long getMsgId() {
        return msgId;
    }

    public void setMsgId(Long msgId) {
        this.msgId = msgId;
    }
}
