/*
 * Logs incoming messages, command results, query responses and device online/offline events at
 * info level; every other callback of MessageHandler is left to AbstractMessageHandler.
 */
package com.gallevik.emc.sdk.client.handler;

import com.gallevik.emc.sdk.api.vo.ApiResVO;
import com.gallevik.emc.sdk.dto.CommandResDTO;
import com.gallevik.emc.sdk.dto.DeviceOnOffDTO;
import com.gallevik.emc.sdk.dto.MessageDTO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultMessageHandler extends AbstractMessageHandler{

    private static final Logger log = LoggerFactory.getLogger(DefaultMessageHandler.class);

    @Override
    public void onMessage(MessageDTO msg) {
        // Each message produces a separator line, then count, product ID and the whole list as
        // separate info lines.
        log.info("----------------收到消息-----------------");
        log.info("消息条数：{}", msg.getTotal());
        log.info("产品ID ：{}", msg.getProductId());
        log.info("消息内容：{}", msg.getList());
    }

    @Override
    public void commandRes(CommandResDTO res) {
        // SLF4J renders the DTO through its toString, so that method decides what is logged.
        log.info("指令下发结果：【{}】", res);
    }

    @Override
    public void apiResponse(ApiResVO apiResVO) {
        log.info("查询名称：{}", apiResVO.getQueryName());
        log.info("查询返回结果：【{}】", apiResVO.getResult());
    }

    @Override
    public void deviceOnOff(DeviceOnOffDTO deviceOnOffDTO) {
        log.info("设备上下线:【{}】",deviceOnOffDTO);
    }
}
