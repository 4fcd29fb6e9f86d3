package com.gallevik.emc.sdk.client.handler;

import com.gallevik.emc.sdk.api.vo.ApiResVO;
import com.gallevik.emc.sdk.dto.CommandResDTO;
import com.gallevik.emc.sdk.dto.DeviceOnOffDTO;
import com.gallevik.emc.sdk.dto.MessageDTO;
import com.gallevik.emc.sdk.dto.RegisterTopicResDTO;
import com.gallevik.emc.sdk.dto.UnreachedCountDTO;

import java.util.List;

/**
 * Receives everything the client reports: connection state, subscription outcome, incoming
 * messages, command results, error text, unreached counts, query results and device online/offline
 * events. Every callback returns void, so an implementation cannot send a result back through it.
 */
public interface MessageHandler {

    /**
     * 连接成功的回调
     */
    void onConnected();

    /**
     * 订阅主题成功的回调
     */
    void onSubscribe(RegisterTopicResDTO registerTopicResDTO);

    /**
     * 订阅主题失败的回调
     */
    void onSubscribeFailed(Object resultObj);


    /**
     * 断开连接的回调
     */
    void onDisconnected();

    /**
     * 接收到消息的回调
     *
     * @param msg 消息体
     */
    void onMessage(MessageDTO msg);


    /**
     * 指令下发结果返回
     *
     * @param res   result
     */
    void commandRes(CommandResDTO res);

    /**
     * 接收到错误消息的回调
     *
     * @param errorMsg 错误的消息体
     */
    void onErrorMessage(String errorMsg);

    /**
     * 未送达消息数的回调
     * @param unreachedCounts 未送达消息数列表
     */
    void onGetUnreachedCount(List<UnreachedCountDTO> unreachedCounts);


    /**
     * 查询返回结果
     *
     * @param apiResVO result
     */
    void apiResponse(ApiResVO apiResVO);

    /**
     * 设备上下线
     * @param deviceOnOffDTO 设备上下线结果
     */
    void deviceOnOff(DeviceOnOffDTO deviceOnOffDTO);



}
