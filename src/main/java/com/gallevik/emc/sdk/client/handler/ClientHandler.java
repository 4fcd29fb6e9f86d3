/*
 * Drives one connection in a Netty pipeline that hands it String frames. On activation it sends a
 * type A register frame with the username and appId/secret map, tells the MessageHandler, and
 * starts a fixed-rate type C heartbeat. Each incoming frame is parsed as JSON and its type field
 * picks which MessageHandler callback gets the data bean; unreadable or unknown frames go to
 * onErrorMessage. On close it cancels the heartbeat and asks SubscribeClient for a new connection
 * after reconnectDelay seconds. The static context and topicOks describe only the most recently
 * connected handler.
 */
package com.gallevik.emc.sdk.client.handler;

import cn.hutool.json.JSONException;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.gallevik.emc.sdk.api.vo.ApiResVO;
import com.gallevik.emc.sdk.client.SubscribeClient;
import com.gallevik.emc.sdk.dto.CommDTO;
import com.gallevik.emc.sdk.dto.CommandResDTO;
import com.gallevik.emc.sdk.dto.DeviceOnOffDTO;
import com.gallevik.emc.sdk.dto.MessageDTO;
import com.gallevik.emc.sdk.dto.RegisterTopicResDTO;
import com.gallevik.emc.sdk.dto.UnreachedCountDTO;
import com.gallevik.emc.sdk.enmu.CommType;
import com.gallevik.emc.sdk.wrapper.MessageWrapper;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.EventLoop;
import io.netty.channel.SimpleChannelInboundHandler;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>连接上的注册、心跳、断线重连，并把服务端的每帧交给 MessageHandler</p>
 */
public class ClientHandler extends SimpleChannelInboundHandler<String> {

    /**
     * log *
     */
    private static final Logger log = LoggerFactory.getLogger(ClientHandler.class);

    /**
     * 当前连接，断开时为 null；所有发送都写到这里
     */
    public static ChannelHandlerContext context;

    /**
     * 订阅成功的产品ID
     */
    public static Set<String> topicOks = new HashSet<>();

    private final String username;

    private final Map<String, String> appSecrets;

    private final MessageHandler messageHandler;

    /**
     * Initial delay and period of the heartbeat, in milliseconds.
     */
    private final int heartbeatTime;

    private final SubscribeClient subscribeClient;

    /**
     * When true, every successful registration reply is followed by grepUnreceivedMsg.
     */
    private final boolean autoGrepData;

    /**
     * Set in channelActive and cancelled in channelInactive; it is null until the first
     * activation.
     */
    private ScheduledFuture<?> heartbeat;

    public ClientHandler(String username, Map<String, String> appSecrets, MessageHandler messageHandler,
                         int heartbeatTime, SubscribeClient subscribeClient, boolean autoGrepData) {
        this.username = username;
        this.appSecrets = appSecrets;
        this.messageHandler = messageHandler;
        this.heartbeatTime = heartbeatTime;
        this.subscribeClient = subscribeClient;
        this.autoGrepData = autoGrepData;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        // context is set here and cleared in channelInactive, so a null context means there is no
        // live link.
        context = ctx;
        // 注册：用户名与 appId/secret
        JSONObject register = JSONUtil.createObj().set("username", username).set("appSecrets", appSecrets);
        // channelActive runs on every connect, including reconnects, so the register frame is sent
        // again each time.
        ctx.writeAndFlush(MessageWrapper.objectWrapper(new CommDTO(CommType.A, register)));
        messageHandler.onConnected();
        // Runs on the channel's executor, first after heartbeatTime ms and then every
        // heartbeatTime ms; heartbeatTime 100 gives one C frame every 0.1 s.
        heartbeat = ctx.executor().scheduleAtFixedRate(
                () -> ctx.writeAndFlush(MessageWrapper.objectWrapper(new CommDTO(CommType.C))),
                heartbeatTime, heartbeatTime, TimeUnit.MILLISECONDS);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        context = null;
        // false lets a heartbeat write that is already running finish instead of interrupting it.
        heartbeat.cancel(false);
        messageHandler.onDisconnected();
        log.info("-----------connect after {} seconds--------------", SubscribeClient.reconnectDelay);
        // The reconnect is scheduled on this channel's event loop, and that same loop is passed to
        // createBootstrap with a new Bootstrap.
        final EventLoop loop = ctx.channel().eventLoop();
        loop.schedule(() -> subscribeClient.createBootstrap(new Bootstrap(), loop),
                SubscribeClient.reconnectDelay, TimeUnit.SECONDS);
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, String msg) {
        // Both stay null when parsing fails, and type also stays null when the type field is
        // missing; either way the raw text reaches onErrorMessage.
        JSONObject frame = null;
        CommType type = null;
        try {
            frame = JSONUtil.parseObj(msg);
            type = frame.getEnum(CommType.class, "type");
        } catch (JSONException e) {
            // 不是 CommDTO，按错误消息处理
        }
        if (type == null) {
            messageHandler.onErrorMessage(msg);
            return;
        }
        switch (type) {
            case B:
                RegisterTopicResDTO registerTopicResDTO = frame.getBean("data", RegisterTopicResDTO.class);
                // The shared set is replaced only when the reply carries one; a reply without
                // topicOks keeps the previous set.
                if (registerTopicResDTO.getTopicOks() != null) {
                    topicOks = registerTopicResDTO.getTopicOks();
                }
                messageHandler.onSubscribe(registerTopicResDTO);
                // After a reconnect this asks for pending messages without the application having
                // to call anything.
                if (autoGrepData) {
                    subscribeClient.grepUnreceivedMsg();
                }
                break;
            case G:
                messageHandler.onSubscribeFailed(frame.get("data"));
                break;
            case C:
                // 心跳回执
                break;
            case D:
                messageHandler.deviceOnOff(frame.getBean("data", DeviceOnOffDTO.class));
                break;
            case E:
                messageHandler.onMessage(frame.getBean("data", MessageDTO.class));
                break;
            case F:
                messageHandler.commandRes(frame.getBean("data", CommandResDTO.class));
                break;
            case H:
                messageHandler.onGetUnreachedCount(frame.getBeanList("data", UnreachedCountDTO.class));
                break;
            case J:
                messageHandler.apiResponse(frame.getBean("data", ApiResVO.class));
                break;
            // Types without a case here, such as A or I, are passed on as raw error messages.
            default:
                messageHandler.onErrorMessage(msg);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        log.error("连接异常，关闭通道", cause);
        // Closing an active channel fires channelInactive, which schedules the reconnect.
        ctx.close();
    }
}
