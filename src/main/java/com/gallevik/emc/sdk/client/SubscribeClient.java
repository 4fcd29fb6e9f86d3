/*
 * Netty TCP client that connects to the configured server, splits incoming bytes into string
 * frames at the configured separator, and sends commands, count and pull requests and API queries
 * as CommDTO objects wrapped by MessageWrapper. start() must run first: checkParam() fills
 * username, appSecrets and the static reconnectDelay, which createBootstrap() passes to
 * ClientHandler and ConnectionListener; after a failed connect, ConnectionListener calls
 * createBootstrap() again. Each sending method writes through the static ClientHandler.context and
 * throws MsgSendException while it is null.
 */
package com.gallevik.emc.sdk.client;

import cn.hutool.core.lang.Snowflake;

import com.gallevik.emc.sdk.api.vo.ApiReqVO;
import com.gallevik.emc.sdk.api.vo.DeviceStatusQueryVO;
import com.gallevik.emc.sdk.client.handler.ClientHandler;
import com.gallevik.emc.sdk.client.handler.MessageHandler;
import com.gallevik.emc.sdk.dto.CommDTO;
import com.gallevik.emc.sdk.dto.CommandReqDTO;
import com.gallevik.emc.sdk.dto.CommandResDTO;
import com.gallevik.emc.sdk.enmu.CommType;
import com.gallevik.emc.sdk.enmu.QueryName;
import com.gallevik.emc.sdk.exception.MsgSendException;
import com.gallevik.emc.sdk.exception.ParamException;
import com.gallevik.emc.sdk.exception.SdkSubscribeException;
import com.gallevik.emc.sdk.properties.SubscribeProperties;
import com.gallevik.emc.sdk.utils.StringUtils;
import com.gallevik.emc.sdk.wrapper.MessageWrapper;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.DelimiterBasedFrameDecoder;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;
import io.netty.handler.timeout.ReadTimeoutHandler;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * <p>subscribed client </p>
 */
public class SubscribeClient {

    /**
     * log *
     */
    private static final Logger log = LoggerFactory.getLogger(SubscribeClient.class);

    /**
     * Filled by Spring resource injection; sendMessage takes one ID from it for each command it
     * sends.
     */
    @Resource
    private Snowflake snowflake;

    @Resource
    private SubscribeProperties subscribeProperties;

    @Resource
    private MessageHandler messageHandler;

    private String ip;

    private int port;

    private String username;

    private Map<String, String> appSecrets;

    /**
     * 重连时间间隔
     */
    public static long reconnectDelay;

    /**
     * Singleton object *
     */
    private volatile static SubscribeClient singleton;

    private SubscribeClient() {
    }

    /**
     * Double-checked locking: the volatile field lets the unlocked first check see only a fully
     * built object, and the second check inside the lock stops two threads that both saw null from
     * each creating an instance.
     */
    public static SubscribeClient instance() {

        if (singleton == null) {
            synchronized (SubscribeClient.class) {
                if (singleton == null) {
                    singleton = new SubscribeClient();
                }
            }
        }
        return singleton;
    }

    /**
     * 配置NIO线程组
     */
    private EventLoopGroup loop = new NioEventLoopGroup();

    /**
     * Configures the given bootstrap and starts an asynchronous connect, returning at once; a null
     * bootstrap is returned with nothing done. Each call builds a new ClientHandler from the
     * current username, appSecrets and client settings, so checkParam() must have run before it.
     */
    public Bootstrap createBootstrap(Bootstrap bootstrap, EventLoopGroup eventLoop) {
        if (bootstrap != null) {
            final ClientHandler handler = new ClientHandler(username, appSecrets, messageHandler,
                    subscribeProperties.getClient().getHeartbeatTime(), this,
                    subscribeProperties.getClient().isAutoGrepData());
            bootstrap.channel(NioSocketChannel.class);
            bootstrap.group(eventLoop);
            bootstrap.option(ChannelOption.SO_KEEPALIVE, true);
            // 绑定自定义的初始化器
            bootstrap.handler(new ChannelInitializer<SocketChannel>() {
                // Inbound data passes the read timeout, then the frame splitter and the string
                // decoder before reaching the handler. The timeout is heartbeatTime / 1000 + 10
                // seconds: a heartbeatTime of 30000 gives 30 + 10 = 40 seconds without reads.
                @Override
                protected void initChannel(SocketChannel sc) throws Exception {
                    // 定制自己的编解码器 handler
                    sc.pipeline().addLast(new ReadTimeoutHandler(subscribeProperties.getClient().getHeartbeatTime() / 1000 + 10));
                    // The separator is turned into bytes with the platform default charset by
                    // getBytes() and is removed from each frame; data longer than maxFrameLength
                    // without a separator is rejected by the decoder.
                    sc.pipeline().addLast(new DelimiterBasedFrameDecoder(subscribeProperties.getClient().getMaxFrameLength(),
                            Unpooled.copiedBuffer(subscribeProperties.getClient().getLineSeparator().getBytes())));
                    sc.pipeline().addLast(new StringEncoder(Charset.forName(subscribeProperties.getClient().getCharsetName())));
                    sc.pipeline().addLast(new StringDecoder(Charset.forName(subscribeProperties.getClient().getCharsetName())));
                    sc.pipeline().addLast(handler);
                }
            });

            // 连接服务端
            bootstrap.remoteAddress(subscribeProperties.getServer().getIp(), subscribeProperties.getServer().getPort());

            // reconnectDelay is read at this point, so a later change to the static field only
            // affects the next attempt.
            bootstrap.connect().addListener(new ConnectionListener(reconnectDelay, this));

        }

        return bootstrap;
    }

    /**
     * 启动客户端
     */
    public void start() {
        // 检查参数
        this.checkParam();
        // 上次关闭后重新建线程组
        if (loop.isShuttingDown()) {
            // A group that is shutting down or already terminated cannot run new channels, so a
            // start() after shutdown() gets a new group.
            loop = new NioEventLoopGroup();
        }

        // 客户端启动
        this.createBootstrap(new Bootstrap(), loop);

    }

    /**
     * 关闭客户端：Spring 关闭上下文时调用，断开连接并结束 NIO 线程
     */
    public void shutdown() {
        loop.shutdownGracefully();
    }


    /**
     * 检查启动参数
     */
    private void checkParam() {

        // IP
        ip = subscribeProperties.getServer().getIp();
        // 端口
        port = subscribeProperties.getServer().getPort();
        // 重连时间间隔
        reconnectDelay = subscribeProperties.getClient().getReconnectDelay();
        // 构建用户名称
        try {
            // Without USERNAME the name stays empty, so the timestamp fallback below is used.
            username = System.getenv("USERNAME") == null ? null : System.getenv("USERNAME") + ":" + System.getenv("USERDOMAIN");
        } catch (Exception e) {
            // Only logged; username keeps its earlier value and the empty check below decides
            // whether the fallback is used.
            log.warn("获取系统用户名失败");
        }
        // For example, USERNAME=ops and USERDOMAIN=LAB give "ops:LAB"; if USERDOMAIN is unset the
        // name ends in ":null"; if USERNAME is unset the current millisecond count is used.
        if (StringUtils.isEmpty(username)) {
            username = System.currentTimeMillis() + "";
            log.warn("没有获取到系统用户名，使用随机名称：{}", username);
        }
        // 判断IP、端口号
        if (StringUtils.isEmpty(ip)) {
            throw new SdkSubscribeException("没有配置服务端IP");
        }
        if (port < 1) {
            throw new SdkSubscribeException("请配置正确的服务端端口" + port);
        }
        // Values under 5, including zero and negatives, are raised to 5; a configured 2 becomes 5.
        if (reconnectDelay < 5) {
            reconnectDelay = 5L;
            log.warn("重连时间间隔使用默认值 5 秒");
        }
        appSecrets = getAppSecretMap(subscribeProperties.getClient().getAppAndSecrets());
    }


    /**
     * 只用于处理appSecret 的
     *
     * @param appAndSecrets 待转换的内容如：appId/secret
     * @return appAndSecret map
     */
    public static Map<String, String> getAppSecretMap(Set<String> appAndSecrets) {
        // Null or empty input throws, so start() fails unless at least one appId/secret entry is
        // configured.
        if (CollectionUtils.isEmpty(appAndSecrets)) {
            throw new SdkSubscribeException("没有配置产品订阅主题");
        }
        // 检查格式是否正确 appId/secret
        Map<String, String> topicsMap = new HashMap<>(8);
        appAndSecrets.forEach(topicString -> {
            // The split is at the first slash: "a1/k/2" maps "a1" to "k/2" and "a1/" maps "a1" to
            // an empty secret, while "/k" (index 0) and "a1k" (index -1) are rejected. If an appId
            // repeats, the entry the set iterates last wins.
            int indexOfSep = topicString.indexOf("/");
            if (indexOfSep < 1) {
                throw new SdkSubscribeException("产品主题格式错误");
            }
            topicsMap.put(topicString.substring(0, indexOfSep),topicString.substring(indexOfSep + 1));
        });
        return topicsMap;
    }

    /**
     * 获取未接受消息的数量
     */
    public void getUnreceivedCount() {
        // Writes a CommType.H request with no payload and waits neither for the write nor for a
        // reply.
        CommDTO commDTO = new CommDTO(CommType.H);
        channel().writeAndFlush(MessageWrapper.objectWrapper(commDTO));
    }

    /**
     * 主动拉取未接受消息
     */
    public void grepUnreceivedMsg() {
        int size = subscribeProperties.getClient().getGrepSize();
        // The grepSize client setting goes with the CommType.I request.
        CommDTO commDTO = new CommDTO(CommType.I, size);
        channel().writeAndFlush(MessageWrapper.objectWrapper(commDTO));
    }


    /**
     * A blank device ID is reported to messageHandler as a 500 result, and nothing is sent: it
     * throws.
     */
    public long singleSend(CommandReqDTO command) {
        // A whitespace-only ID counts as blank. This check runs before sendMessage's msgId,
        // command and length checks.
        if (command.getDeviceId() == null || "".equals(command.getDeviceId().trim())) {
            messageHandler.commandRes(new CommandResDTO("500", "设备ID为空!", command.getDeviceId(), command.getCommand()));
            throw new MsgSendException("设备ID为空!");
        }
        return sendMessage(command);

    }

    /**
     * A group send needs an appId and no deviceId. A blank appId is reported to messageHandler as
     * a 500 result and throws; a non-blank deviceId throws.
     */
    public long batchSend(CommandReqDTO command) {
        // A command with neither field fails on appId and is reported; one with both an appId and
        // a deviceId fails without a report to messageHandler.
        if (command.getAppId() == null || "".equals(command.getAppId().trim())) {
            messageHandler.commandRes(new CommandResDTO("500", "产品ID为空!", command.getDeviceId(), command.getCommand()));
            throw new MsgSendException("产品ID为空!");
        } else if (command.getDeviceId() != null && !"".equals(command.getDeviceId().trim())) {
            throw new MsgSendException("消息群发不能带设备ID!");
        }
        return sendMessage(command);

    }


    /**
     * Callers must leave msgId null. The Snowflake ID is assigned only when the command is sent,
     * so a rejected command can be sent again.
     */
    private Long sendMessage(CommandReqDTO command) {
        // In this method, only the msgId and length checks throw without a report to
        // messageHandler.
        if (command.getMsgId() != null) {
            throw new MsgSendException("消息ID必须为null！");
        }
        if (command.getCommand() == null || "".equals(command.getCommand().trim())) {
            messageHandler.commandRes(new CommandResDTO("500", "设备指令为空！", command.getDeviceId(), command.getCommand()));
            throw new MsgSendException("设备指令为空！");
        }
        // The limit is DEFAULT_MAX_FRAME_LENGTH = 102400 characters.
        if (command.getCommand().length() > SubscribeProperties.DEFAULT_MAX_FRAME_LENGTH) {
            // The length is counted in characters and compared with the constant, not with the
            // configured maxFrameLength that the decoder uses.
            throw new MsgSendException("消息长度不能大于" + SubscribeProperties.DEFAULT_MAX_FRAME_LENGTH);
        }
        // 没有通道时不发送
        ChannelHandlerContext context = channel();
        // The ID is set only after channel() has succeeded, so a failure for a missing channel
        // leaves msgId null. It is set on the caller's object, which the CommDTO carries.
        command.setMsgId(snowflake.nextId());
        CommDTO dto = new CommDTO(CommType.F, command);
        // The write is not awaited, so the returned ID means the command was queued, not that the
        // server received it.
        context.writeAndFlush(MessageWrapper.objectWrapper(dto));
        return command.getMsgId();
    }

    /**
     * 当前通道；断开时抛出 MsgSendException
     */
    private static ChannelHandlerContext channel() {
        ChannelHandlerContext context = ClientHandler.context;
        if (context == null) {
            throw new MsgSendException("消息通道异常，请重连。。。");
        }
        return context;
    }


    /**
     * A null query, or one with blank appId and deviceId, puts every subscribed appId from
     * ClientHandler.topicOks in "topics". A non-empty appIds set must be fully subscribed, or
     * ParamException is thrown, and only those IDs are sent; appId and deviceId are then ignored.
     * With both appId and deviceId set, single "topic" and "deviceId" keys are sent with no
     * subscription check. With only one of them set, ParamException is thrown.
     */
    public void deviceStatusQuery(DeviceStatusQueryVO deviceStatusQueryVO) {
        Map<String, Object> paramMap = new HashMap<>();
        final Set<String> topicOks = ClientHandler.topicOks;
        if (deviceStatusQueryVO == null) {
            paramMap.put("topics", topicSetToString(topicOks));
        } else {
            if (!CollectionUtils.isEmpty(deviceStatusQueryVO.getAppIds())) {
                Set<String> appIds = deviceStatusQueryVO.getAppIds();
                for (String appId : appIds) {
                    if (!topicOks.contains(appId)) {
                        throw new ParamException("client does not subscribe ：" + appId);
                    }
                }
                paramMap.put("topics", topicSetToString(appIds));
            } else if (StringUtils.isEmpty(deviceStatusQueryVO.getAppId())
                    && StringUtils.isEmpty(deviceStatusQueryVO.getDeviceId())) {
                paramMap.put("topics", topicSetToString(topicOks));
            } else if (!StringUtils.isEmpty(deviceStatusQueryVO.getAppId())
                    && !StringUtils.isEmpty(deviceStatusQueryVO.getDeviceId())) {
                paramMap.put("topic", deviceStatusQueryVO.getAppId());
                paramMap.put("deviceId", deviceStatusQueryVO.getDeviceId());
            } else {
                throw new ParamException("appId or deviceId is empty!");
            }

        }
        apiRequest(new ApiReqVO(QueryName.DEVICE_STATUS, paramMap));

    }

    /**
     * Joins the topics in the set's iteration order with a comma after each one, including the
     * last: {a, b} gives "a,b,". A null or empty set gives null, so "topics" can be put with a
     * null value.
     */
    private String topicSetToString(Set<String> topics) {
        if (CollectionUtils.isEmpty(topics)) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (String tp : topics) {
            sb.append(tp).append(',');
        }
        return sb.toString();
    }


    /**
     * Throws MsgSendException when there is no channel.
     */
    private void apiRequest(ApiReqVO apiReqVO) {
        // API queries go out as CommType.J requests carrying the ApiReqVO; the write is not
        // awaited.
        CommDTO commDTO = new CommDTO(CommType.J, apiReqVO);
        channel().writeAndFlush(MessageWrapper.objectWrapper(commDTO));
    }

}
