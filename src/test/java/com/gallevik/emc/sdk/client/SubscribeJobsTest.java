/*
 * Runs the example application against an in-process GatewayStub and checks each SDK feature by
 * waiting for the callbacks a proxy MessageHandler records. The tests share one gateway, one
 * application and one SubscribeClient made in start(), and run in @Order sequence because each
 * builds on the gateway state left before it: devices switched on, pending messages, a restarted
 * gateway. The client registers app1 with the right secret and app2 with a wrong one, so only app1
 * is ever accepted. Callbacks are added to CALLS from the Netty thread and the test thread takes
 * them with await.
 */
package com.gallevik.emc.sdk.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import cn.hutool.json.JSONUtil;

import com.gallevik.emc.sdk.api.vo.ApiResVO;
import com.gallevik.emc.sdk.api.vo.DeviceStatusQueryVO;
import com.gallevik.emc.sdk.client.handler.ClientHandler;
import com.gallevik.emc.sdk.client.handler.MessageHandler;
import com.gallevik.emc.sdk.dto.CommandReqDTO;
import com.gallevik.emc.sdk.dto.CommandResDTO;
import com.gallevik.emc.sdk.dto.DeviceOnOffDTO;
import com.gallevik.emc.sdk.dto.MessageDTO;
import com.gallevik.emc.sdk.dto.RegisterTopicResDTO;
import com.gallevik.emc.sdk.dto.UnreachedCountDTO;
import com.gallevik.emc.sdk.enmu.QueryName;
import com.gallevik.emc.sdk.example.ExampleApplication;
import com.gallevik.emc.sdk.exception.MsgSendException;
import com.gallevik.emc.sdk.exception.ParamException;
import com.gallevik.emc.sdk.properties.SubscribeProperties;
import com.gallevik.emc.stub.GatewayStub;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * <p>每个功能一个测试：示例应用连进程内的替身网关，应用自己的 MessageHandler 记下每个回调</p>
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SubscribeJobsTest {

    /**
     * {回调名, 参数}
     */
    private static final BlockingQueue<Object[]> CALLS = new LinkedBlockingQueue<>();

    /**
     * Replaced whenever a test restarts the gateway; stop() shuts down whichever one is current.
     */
    private static GatewayStub gateway;

    /**
     * Set by startGateway; the first start picks a free port and later restarts reuse it so the
     * client's reconnect finds the gateway again.
     */
    private static int port;

    private static ConfigurableApplicationContext app;

    private static SubscribeClient client;

    /**
     * Supplies the MessageHandler bean for the application context built in start().
     */
    static class Recorder {
        @Bean
        MessageHandler recordingHandler() {
            // The proxy implements every MessageHandler method the same way: it queues the method
            // name and first argument (null when there are no arguments) and returns null, so no
            // callback does anything else.
            return (MessageHandler) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{MessageHandler.class},
                    (proxy, method, args) -> {
                        // toString, equals and hashCode are answered by CALLS itself, so they are
                        // not recorded as callbacks.
                        if (method.getDeclaringClass() == Object.class) {
                            return method.invoke(CALLS, args);
                        }
                        CALLS.add(new Object[]{method.getName(), args == null ? null : args[0]});
                        return null;
                    });
        }
    }

    @BeforeAll
    static void start() {
        // The gateway accepts app1/secret1 and app2/secret2 while the client sends app2/wrong, so
        // registration returns app1 as accepted and app2 as refused; port 0 lets the gateway pick
        // a free port before the app starts.
        gateway = startGateway(0, "app1/secret1", "app2/secret2");
        // heartbeat-time=100 sends a heartbeat every 100 ms, grep-size=2 caps each pull at two
        // messages per product, and auto-grep-data=true pulls pending messages after each
        // subscription.
        app = SpringApplication.run(new Class<?>[]{Recorder.class, ExampleApplication.class},
                new String[]{"--subscribe.server.port=" + port, "--subscribe.client.app-and-secrets=app1/secret1,app2/wrong",
                "--subscribe.client.heartbeat-time=100", "--subscribe.client.grep-size=2",
                "--subscribe.client.auto-grep-data=true"});
        client = app.getBean(SubscribeClient.class);
    }

    @AfterAll
    static void stop() {
        app.close();
        gateway.stop();
    }

    private static GatewayStub startGateway(int onPort, String... appAndSecrets) {
        // The gateway parses its pairs with the same getAppSecretMap as the client's setting.
        GatewayStub stub = new GatewayStub(SubscribeClient.getAppSecretMap(new HashSet<>(Arrays.asList(appAndSecrets))));
        port = stub.start(onPort);
        return stub;
    }

    /**
     * 等到该回调，返回它的参数；其间的其他回调跳过
     */
    private static Object await(String callback) throws InterruptedException {
        // Every entry with another name is discarded, so awaiting a later callback first drops the
        // earlier ones; the loop ends when the wanted name appears or 15 s pass with no entry at
        // all.
        for (Object[] call = CALLS.poll(15, TimeUnit.SECONDS); call != null; call = CALLS.poll(15, TimeUnit.SECONDS)) {
            if (callback.equals(call[0])) {
                return call[1];
            }
        }
        // fail throws, so a missing callback never yields a null result.
        return fail(callback + " was not called");
    }

    private static CommandReqDTO command(String appId, String deviceId, String command) {
        CommandReqDTO req = new CommandReqDTO();
        req.setAppId(appId);
        req.setDeviceId(deviceId);
        req.setCommand(command);
        return req;
    }

    @Test
    @Order(1)
    void subscribeAcceptsTheRightPairs() throws Exception {
        // onConnected comes first because channelActive calls it right after writing the register
        // frame, before any reply can be read.
        await("onConnected");
        RegisterTopicResDTO res = (RegisterTopicResDTO) await("onSubscribe");
        assertEquals(Collections.singleton("app1"), res.getTopicOks());
        assertEquals(Collections.singleton("app2"), res.getTopicFails());
        // The B reply's accepted set replaced ClientHandler's static set.
        assertEquals(Collections.singleton("app1"), ClientHandler.topicOks);
        // 没有 USERNAME 时以时间戳注册
        String username = (String) ReflectionTestUtils.getField(client, "username");
        String env = System.getenv("USERNAME");
        assertTrue(env == null ? username.matches("\\d+") : username.startsWith(env + ":"), username);
    }

    @Test
    @Order(2)
    void heartbeatsKeepTheLinkAndADropReconnects() throws Exception {
        // 读超时为 100 / 1000 + 10 秒
        Thread.sleep(10500);
        // Sleeping 10.5 s outlasts that timeout, so an empty queue shows the heartbeats kept the
        // link up with no disconnect or reconnect in between.
        assertNull(CALLS.poll());
        // Stopping the gateway closes the client's channel, so ClientHandler clears context,
        // cancels the heartbeat and calls onDisconnected.
        gateway.stop();
        await("onDisconnected");
        // While the link is down, singleSend throws MsgSendException instead of writing.
        assertEquals("消息通道异常，请重连。。。",
                assertThrows(MsgSendException.class, () -> client.singleSend(command("app1", "dev1", "x"))).getMessage());
        // The new gateway has no registered client yet, so the three msg lines below are kept as
        // pending for app1 until the client reconnects.
        gateway = startGateway(port, "app1/secret1", "app2/secret2");
        // 断线期间的消息留在网关，重新订阅后自动捞取 grep-size 条
        gateway.play("msg app1 dev1 m1");
        gateway.play("msg app1 dev1 m2");
        gateway.play("msg app1 dev1 m3");
        await("onConnected");
        assertEquals(Collections.singleton("app1"), ((RegisterTopicResDTO) await("onSubscribe")).getTopicOks());
        // Three pending messages with grep-size 2 give one E frame with total 2; m3 stays pending
        // for the count and pull tests.
        assertEquals(2, ((MessageDTO) await("onMessage")).getTotal());
    }

    @Test
    @Order(3)
    void deviceLinesReachTheHandler() throws Exception {
        // on/off lines update the gateway's device table and reach every client subscribed to app1
        // as D frames; dev1 online and dev2 offline stay in that table for later tests.
        gateway.play("on app1 dev1");
        DeviceOnOffDTO on = (DeviceOnOffDTO) await("deviceOnOff");
        assertEquals("dev1", on.getDeviceId());
        assertTrue(on.getOnline());
        gateway.play("off app1 dev2");
        assertEquals(false, ((DeviceOnOffDTO) await("deviceOnOff")).getOnline());
        // With a subscriber connected, a msg line is pushed at once as a one-item E frame instead
        // of being kept.
        gateway.play("msg app1 dev1 hello");
        MessageDTO msg = (MessageDTO) await("onMessage");
        assertEquals("app1", msg.getProductId());
        assertEquals(1, msg.getTotal());
        assertTrue(msg.getList().toString().contains("hello"));
    }

    @Test
    @Order(4)
    void singleSendReportsTheDevicesResult() throws Exception {
        CommandReqDTO req = command("app1", "dev1", "reboot");
        // singleSend fills the request's msgId and returns the same value.
        long msgId = client.singleSend(req);
        assertEquals(req.getMsgId(), msgId);
        // dev1 is online since test 3, so the answer is 200; dev2 was switched off, so 404.
        assertEquals("200", ((CommandResDTO) await("commandRes")).getCode());
        client.singleSend(command("app1", "dev2", "reboot"));
        assertEquals("404", ((CommandResDTO) await("commandRes")).getCode());
    }

    @Test
    @Order(5)
    void batchSendReachesEveryOnlineDevice() throws Exception {
        // Turning dev3 on leaves two online devices in app1 (dev1 and dev3), which is why the
        // result message must mention 2.
        gateway.play("on app1 dev3");
        await("deviceOnOff");
        // deviceId null marks a batch send; batchSend refuses a device ID.
        client.batchSend(command("app1", null, "update"));
        CommandResDTO res = (CommandResDTO) await("commandRes");
        assertEquals("200", res.getCode());
        assertTrue(res.getMsg().contains("2"), res.getMsg());
    }

    @Test
    @Order(6)
    void unreceivedCountListsEachProduct() throws Exception {
        client.getUnreceivedCount();
        @SuppressWarnings("unchecked")
        List<UnreachedCountDTO> counts = (List<UnreachedCountDTO>) await("onGetUnreachedCount");
        // Only app1 was accepted, so there is one entry; its count 1 is m3, left over after test 2
        // pulled two of three.
        assertEquals(1, counts.size());
        assertEquals("app1", counts.get(0).getAppId());
        assertEquals(1, counts.get(0).getCount());
    }

    @Test
    @Order(7)
    void grepPullsThePendingMessages() throws Exception {
        // A manual pull takes the last pending message, so the E frame has total 1 and contains
        // m3.
        client.grepUnreceivedMsg();
        MessageDTO msg = (MessageDTO) await("onMessage");
        assertEquals(1, msg.getTotal());
        assertTrue(msg.getList().toString().contains("m3"));
    }

    @Test
    @Order(8)
    void deviceStatusQueryAnswersAndRefuses() throws Exception {
        // A null query and an appIds query for app1 both return the three devices app1 knows:
        // dev1, dev2 and dev3.
        client.deviceStatusQuery(null);
        assertEquals(3, statuses().size());
        DeviceStatusQueryVO vo = new DeviceStatusQueryVO();
        vo.setAppIds(Collections.singleton("app1"));
        client.deviceStatusQuery(vo);
        assertEquals(3, statuses().size());
        DeviceStatusQueryVO single = new DeviceStatusQueryVO();
        single.setAppId("app1");
        single.setDeviceId("dev2");
        // A single-device query returns just that device; dev2 was switched off in test 3, so
        // online is false.
        client.deviceStatusQuery(single);
        List<DeviceOnOffDTO> one = statuses();
        assertEquals("dev2", one.get(0).getDeviceId());
        assertEquals(false, one.get(0).getOnline());
        // appId without deviceId, and appIds naming the refused app2, both throw ParamException
        // from deviceStatusQuery itself.
        single.setDeviceId(null);
        assertThrows(ParamException.class, () -> client.deviceStatusQuery(single));
        vo.setAppIds(Collections.singleton("app2"));
        assertThrows(ParamException.class, () -> client.deviceStatusQuery(vo));
    }

    private static List<DeviceOnOffDTO> statuses() throws InterruptedException {
        ApiResVO res = (ApiResVO) await("apiResponse");
        assertEquals(QueryName.DEVICE_STATUS, res.getQueryName());
        // The result is converted through JSONUtil into a list of DeviceOnOffDTO.
        return JSONUtil.parseArray(res.getResult()).toList(DeviceOnOffDTO.class);
    }

    @Test
    @Order(9)
    void gatewayErrorsReachTheHandler() throws Exception {
        DeviceStatusQueryVO vo = new DeviceStatusQueryVO();
        vo.setAppId("app2");
        vo.setDeviceId("dev1");
        // app2 passes the client's check for a single-device query, but the gateway answers with a
        // plain non-JSON line naming app2, which ClientHandler hands to onErrorMessage.
        client.deviceStatusQuery(vo);
        assertTrue(((String) await("onErrorMessage")).contains("app2"));
    }

    @Test
    @Order(10)
    void sendRefusals() {
        // A single space counts as missing for device ID and command, so these checks go beyond a
        // zero-length test.
        assertEquals("设备ID为空!",
                assertThrows(MsgSendException.class, () -> client.singleSend(command("app1", " ", "x"))).getMessage());
        CommandReqDTO withId = command("app1", "dev1", "x");
        withId.setMsgId(1L);
        assertEquals("消息ID必须为null！", assertThrows(MsgSendException.class, () -> client.singleSend(withId)).getMessage());
        assertEquals("设备指令为空！",
                assertThrows(MsgSendException.class, () -> client.singleSend(command("app1", "dev1", " "))).getMessage());
        // One character over DEFAULT_MAX_FRAME_LENGTH is refused, with a message naming 102400.
        char[] tooLong = new char[SubscribeProperties.DEFAULT_MAX_FRAME_LENGTH + 1];
        Arrays.fill(tooLong, 'x');
        assertEquals("消息长度不能大于102400", assertThrows(MsgSendException.class,
                () -> client.singleSend(command("app1", "dev1", new String(tooLong)))).getMessage());
        // batchSend needs a product ID and refuses any device ID.
        assertEquals("产品ID为空!",
                assertThrows(MsgSendException.class, () -> client.batchSend(command(" ", null, "x"))).getMessage());
        assertEquals("消息群发不能带设备ID!",
                assertThrows(MsgSendException.class, () -> client.batchSend(command("app1", "dev1", "x"))).getMessage());
    }

    @Test
    @Order(11)
    void wrongSecretFailsTheSubscription() throws Exception {
        // The restarted gateway knows only app1/other, so the client's reconnect gets no accepted
        // pair and a G frame, which reaches onSubscribeFailed with text naming app1.
        gateway.stop();
        gateway = startGateway(port, "app1/other");
        assertTrue(String.valueOf(await("onSubscribeFailed")).contains("app1"));
    }
}
