package com.gallevik.emc.sdk.constants;

/**
 * Also the default of SubscribeProperties.Client lineSeparator.
 */
public class SdkConstants {
    /**
     * TCP 传输自定义消息的结尾标识（否则没法几分消息）
     */
    public static final String TCP_MSG_END_CHARACTER="$$";
}
