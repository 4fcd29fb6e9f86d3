package com.gallevik.emc.stub;

import cn.hutool.json.JSONException;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.gallevik.emc.sdk.api.vo.ApiReqVO;
import com.gallevik.emc.sdk.api.vo.ApiResVO;
import com.gallevik.emc.sdk.client.SubscribeClient;
import com.gallevik.emc.sdk.constants.SdkConstants;
import com.gallevik.emc.sdk.dto.CommDTO;
import com.gallevik.emc.sdk.dto.CommandReqDTO;
import com.gallevik.emc.sdk.dto.CommandResDTO;
import com.gallevik.emc.sdk.dto.DeviceOnOffDTO;
import com.gallevik.emc.sdk.dto.MessageDTO;
import com.gallevik.emc.sdk.dto.RegisterTopicResDTO;
import com.gallevik.emc.sdk.dto.UnreachedCountDTO;
import com.gallevik.emc.sdk.enmu.CommType;
import com.gallevik.emc.sdk.enmu.QueryName;
import com.gallevik.emc.sdk.wrapper.MessageWrapper;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.DelimiterBasedFrameDecoder;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;
import io.netty.util.internal.logging.InternalLoggerFactory;
import io.netty.util.internal.logging.JdkLoggerFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * <p>Stand-in gateway: a small replacement for the emc device gateway, which is not rebuilt here. It listens on this
 * machine only, checks the appId/secret pairs it was started with, and answers from what it is sent and from the
 * lines typed on its standard input, which play the devices: {@code on APPID DEVICEID}, {@code off APPID DEVICEID},
 * {@code msg APPID DEVICEID TEXT}.</p>
 * <p>Start: {@code GatewayStub 9765 app1/secret1 app2/secret2}</p>
 */
public class GatewayStub {

    private final Map<String, String> appSecrets;

    /**
     * appId -> deviceId -> online
     */
    private final Map<String, Map<String, Boolean>> devices = new HashMap<>();

    /**
     * appId -> messages kept while no subscriber was connected
     */
    private final Map<String, Queue<Object>> pending = new HashMap<>();

    /**
     * connected client -> its accepted appIds
     */
    private final Map<Channel, Set<String>> clients = new LinkedHashMap<>();

    private final EventLoopGroup group = new NioEventLoopGroup();

    public GatewayStub(Map<String, String> appSecrets) {
        this.appSecrets = appSecrets;
    }

    public static void main(String[] args) throws Exception {
        InternalLoggerFactory.setDefaultFactory(JdkLoggerFactory.INSTANCE);
        GatewayStub gateway = new GatewayStub(
                SubscribeClient.getAppSecretMap(new HashSet<>(Arrays.asList(args).subList(1, args.length))));
        gateway.start(Integer.parseInt(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            gateway.play(line);
        }
        gateway.stop();
    }

    /**
     * Listens on the loopback address; port 0 takes a free one. Returns the port.
     */
    public int start(int port) {
        Channel server = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel sc) {
                        sc.pipeline().addLast(new DelimiterBasedFrameDecoder(300 * 1024,
                                Unpooled.copiedBuffer(SdkConstants.TCP_MSG_END_CHARACTER.getBytes(StandardCharsets.UTF_8))));
                        sc.pipeline().addLast(new StringEncoder(StandardCharsets.UTF_8));
                        sc.pipeline().addLast(new StringDecoder(StandardCharsets.UTF_8));
                        sc.pipeline().addLast(new FrameHandler());
                    }
                })
                .bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port)).syncUninterruptibly().channel();
        int bound = ((InetSocketAddress) server.localAddress()).getPort();
        System.out.println("gateway listening on " + bound + ", products " + appSecrets.keySet());
        return bound;
    }

    /**
     * Closes the port and every client connection.
     */
    public void stop() {
        group.shutdownGracefully(0, 1, TimeUnit.SECONDS).syncUninterruptibly();
    }

    /**
     * One device line: on / off / msg.
     */
    public synchronized void play(String line) {
        String[] words = line.trim().split("\\s+", 4);
        if (words.length >= 3 && ("on".equals(words[0]) || "off".equals(words[0]))) {
            DeviceOnOffDTO onOff = device(words[1], words[2], "on".equals(words[0]));
            devices.computeIfAbsent(words[1], k -> new LinkedHashMap<>()).put(words[2], onOff.getOnline());
            subscribers(words[1]).forEach(ch -> send(ch, CommType.D, onOff));
        } else if (words.length == 4 && "msg".equals(words[0])) {
            Object message = JSONUtil.createObj().set("deviceId", words[2]).set("content", words[3]);
            List<Channel> subscribers = subscribers(words[1]);
            if (subscribers.isEmpty()) {
                pending.computeIfAbsent(words[1], k -> new ArrayDeque<>()).add(message);
            }
            subscribers.forEach(ch -> send(ch, CommType.E, messages(words[1], Collections.singletonList(message))));
        } else {
            System.out.println("usage: on APPID DEVICEID | off APPID DEVICEID | msg APPID DEVICEID TEXT");
        }
    }

    private synchronized void receive(Channel ch, String frame) {
        JSONObject json;
        CommType type;
        try {
            json = JSONUtil.parseObj(frame);
            type = json.getEnum(CommType.class, "type");
        } catch (JSONException e) {
            type = null;
            json = null;
        }
        if (type == CommType.A) {
            register(ch, json.getJSONObject("data"));
            return;
        }
        Set<String> subscribed = clients.get(ch);
        if (type == CommType.C) {
            send(ch, CommType.C, null);
        } else if (type == null || subscribed == null) {
            error(ch, "unreadable frame or not registered: " + frame);
        } else if (type == CommType.F) {
            command(ch, subscribed, json.getBean("data", CommandReqDTO.class));
        } else if (type == CommType.H) {
            List<UnreachedCountDTO> counts = new ArrayList<>();
            for (String appId : subscribed) {
                UnreachedCountDTO count = new UnreachedCountDTO();
                count.setAppId(appId);
                count.setCount(pending.containsKey(appId) ? pending.get(appId).size() : 0);
                counts.add(count);
            }
            send(ch, CommType.H, counts);
        } else if (type == CommType.I) {
            int size = json.getInt("data");
            for (String appId : subscribed) {
                List<Object> list = new ArrayList<>();
                Queue<Object> queue = pending.getOrDefault(appId, new ArrayDeque<>());
                while (list.size() < size && !queue.isEmpty()) {
                    list.add(queue.poll());
                }
                if (!list.isEmpty()) {
                    send(ch, CommType.E, messages(appId, list));
                }
            }
        } else if (type == CommType.J) {
            query(ch, subscribed, json.getBean("data", ApiReqVO.class));
        } else {
            error(ch, "unsupported frame type: " + type);
        }
    }

    private void register(Channel ch, JSONObject data) {
        RegisterTopicResDTO res = new RegisterTopicResDTO();
        res.setTopicOks(new HashSet<>());
        res.setTopicFails(new HashSet<>());
        JSONObject pairs = data.getJSONObject("appSecrets");
        for (String appId : pairs.keySet()) {
            boolean ok = pairs.getStr(appId).equals(appSecrets.get(appId));
            (ok ? res.getTopicOks() : res.getTopicFails()).add(appId);
        }
        if (res.getTopicOks().isEmpty()) {
            send(ch, CommType.G, "no appId/secret pair is right: " + res.getTopicFails());
            return;
        }
        clients.put(ch, res.getTopicOks());
        send(ch, CommType.B, res);
        System.out.println("registered " + data.getStr("username") + ": " + res);
    }

    private void command(Channel ch, Set<String> subscribed, CommandReqDTO req) {
        if (!subscribed.contains(req.getAppId())) {
            error(ch, "client does not subscribe: " + req.getAppId());
            return;
        }
        Map<String, Boolean> known = devices.getOrDefault(req.getAppId(), new HashMap<>());
        CommandResDTO res = new CommandResDTO("200", null, req.getDeviceId(), req.getCommand());
        if (req.getDeviceId() == null || req.getDeviceId().trim().isEmpty()) {
            int sent = 0;
            for (Map.Entry<String, Boolean> device : known.entrySet()) {
                if (device.getValue()) {
                    deliver(req, device.getKey());
                    sent++;
                }
            }
            res.setMsg("sent to " + sent + " online devices");
        } else if (Boolean.TRUE.equals(known.get(req.getDeviceId()))) {
            deliver(req, req.getDeviceId());
            res.setMsg("sent");
        } else {
            res.setCode("404");
            res.setMsg("device " + req.getDeviceId() + " is offline");
        }
        send(ch, CommType.F, res);
    }

    private void deliver(CommandReqDTO req, String deviceId) {
        System.out.println("device " + req.getAppId() + "/" + deviceId + " receives command " + req.getMsgId()
                + ": " + req.getCommand());
    }

    private void query(Channel ch, Set<String> subscribed, ApiReqVO req) {
        Map<String, Object> params = req.getParamMap();
        if (req.getQueryName() != QueryName.DEVICE_STATUS || params == null) {
            error(ch, "unsupported query: " + req);
            return;
        }
        String topics = params.containsKey("topics") ? String.valueOf(params.get("topics")) : String.valueOf(params.get("topic"));
        List<DeviceOnOffDTO> result = new ArrayList<>();
        for (String appId : topics.split(",")) {
            if (!subscribed.contains(appId)) {
                error(ch, "client does not subscribe: " + appId);
                return;
            }
            Map<String, Boolean> known = devices.getOrDefault(appId, new HashMap<>());
            if (params.containsKey("deviceId")) {
                String deviceId = String.valueOf(params.get("deviceId"));
                result.add(device(appId, deviceId, Boolean.TRUE.equals(known.get(deviceId))));
            } else {
                known.forEach((deviceId, online) -> result.add(device(appId, deviceId, online)));
            }
        }
        send(ch, CommType.J, new ApiResVO(QueryName.DEVICE_STATUS, result));
    }

    private static DeviceOnOffDTO device(String appId, String deviceId, boolean online) {
        DeviceOnOffDTO device = new DeviceOnOffDTO();
        device.setProductId(appId);
        device.setDeviceId(deviceId);
        device.setOnline(online);
        return device;
    }

    private static MessageDTO messages(String appId, List<Object> list) {
        MessageDTO dto = new MessageDTO();
        dto.setProductId(appId);
        dto.setTotal(list.size());
        dto.setList(list);
        return dto;
    }

    private List<Channel> subscribers(String appId) {
        List<Channel> subscribers = new ArrayList<>();
        clients.forEach((ch, appIds) -> {
            if (appIds.contains(appId)) {
                subscribers.add(ch);
            }
        });
        return subscribers;
    }

    private static void send(Channel ch, CommType type, Object data) {
        ch.writeAndFlush(MessageWrapper.objectWrapper(new CommDTO(type, data)));
    }

    private static void error(Channel ch, String text) {
        ch.writeAndFlush(text + SdkConstants.TCP_MSG_END_CHARACTER);
    }

    private class FrameHandler extends SimpleChannelInboundHandler<String> {

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, String frame) {
            receive(ctx.channel(), frame);
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            synchronized (GatewayStub.this) {
                clients.remove(ctx.channel());
            }
        }
    }
}
