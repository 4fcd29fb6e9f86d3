/*
 * Turns an object into one wire frame: its JSON text followed by the end marker that separates
 * frames.
 */
package com.gallevik.emc.sdk.wrapper;

import cn.hutool.json.JSONUtil;

import com.gallevik.emc.sdk.constants.SdkConstants;

/**
 * <p>消息包装：对象的 JSON 加结尾标识，即一帧</p>
 */
public class MessageWrapper {

    public static String objectWrapper(Object obj) {
        return JSONUtil.toJsonStr(obj) + SdkConstants.TCP_MSG_END_CHARACTER;
    }
}
