/*
 * Gives MessageHandler default callbacks that only write to the log: info for connect, subscribe
 * results and unreached counts, warn for disconnect, error for subscribe failures and error
 * frames. It overrides six callbacks; the data callbacks ClientHandler also calls (deviceOnOff,
 * onMessage, commandRes, apiResponse) are not overridden here.
 */
package com.gallevik.emc.sdk.client.handler;

import com.gallevik.emc.sdk.dto.RegisterTopicResDTO;
import com.gallevik.emc.sdk.dto.UnreachedCountDTO;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>连接、订阅、错误与未送达数的回调只记日志；应用的 MessageHandler 继承它，按需覆盖</p>
 */
public abstract class AbstractMessageHandler implements MessageHandler {

    private static final Logger log = LoggerFactory.getLogger(AbstractMessageHandler.class);

    @Override
    public void onConnected() {
        log.info("----------------连接成功-----------------");
    }

    @Override
    public void onSubscribe(RegisterTopicResDTO registerTopicResDTO) {
        log.info("订阅结果：【{}】", registerTopicResDTO);
    }

    @Override
    public void onSubscribeFailed(Object resultObj) {
        log.error("订阅失败：【{}】", resultObj);
    }

    @Override
    public void onDisconnected() {
        log.warn("----------------连接断开-----------------");
    }

    @Override
    public void onErrorMessage(String errorMsg) {
        log.error("错误消息：【{}】", errorMsg);
    }

    @Override
    public void onGetUnreachedCount(List<UnreachedCountDTO> unreachedCounts) {
        log.info("未送达消息数：【{}】", unreachedCounts);
    }
}
