/*
 * Carries the outcome of one command as code, message, device and command strings; it is built
 * empty and filled through setters, or all at once by the four-argument constructor. ClientHandler
 * binds F frames to it and passes it to commandRes; in the tests the codes seen are "200" and
 * "404".
 */
package com.gallevik.emc.sdk.dto;

/**
 * <p>指令下发结果</p>
 */
public class CommandResDTO {

    /**
     * 结果码
     */
    private String code;
    /**
     * 结果说明
     */
    private String msg;
    /**
     * 设备ID
     */
    private String deviceId;
    /**
     * 设备指令
     */
    private String command;

    public CommandResDTO() {
    }

    public CommandResDTO(String code, String msg, String deviceId, String command) {
        this.code = code;
        this.msg = msg;
        this.deviceId = deviceId;
        this.command = command;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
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

    /**
     * Values are concatenated without quotes, so a null field prints as the word null.
     */
    @Override
    public String toString() {
        return "CommandResDTO{" +
                "code=" + code +
                ", msg=" + msg +
                ", deviceId=" + deviceId +
                ", command=" + command +
                '}';
    }
}
