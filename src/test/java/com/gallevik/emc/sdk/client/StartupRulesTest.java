/*
 * Checks startup rules without any gateway: bad server or product settings make
 * SpringApplication.run fail with an IllegalStateException whose cause carries the SDK's message,
 * getAppSecretMap splits entries at the first slash, and open=false opens no connection.
 */
package com.gallevik.emc.sdk.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.gallevik.emc.sdk.example.ExampleApplication;
import com.gallevik.emc.sdk.exception.SdkSubscribeException;

import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * <p>启动时的参数检查，不需要网关</p>
 */
class StartupRulesTest {

    @ParameterizedTest
    @CsvSource({
            "--subscribe.server.ip=, 没有配置服务端IP",
            "--subscribe.server.port=0, 请配置正确的服务端端口0",
            "--subscribe.client.app-and-secrets=, 没有配置产品订阅主题",
            "--subscribe.client.app-and-secrets=app1, 产品主题格式错误"})
    void startRefusesBadSettings(String setting, String message) {
        // The SDK's own exception arrives as the cause of Spring's IllegalStateException, so the
        // message is compared on getCause().
        IllegalStateException e = assertThrows(IllegalStateException.class,
                () -> SpringApplication.run(ExampleApplication.class, setting));
        assertEquals(message, e.getCause().getMessage());
    }

    @Test
    void appSecretMapSplitsAtTheFirstSlash() {
        // "app1/se/cret" gives key app1 and secret se/cret, so only the first slash separates;
        // "/secret" has an empty appId and throws SdkSubscribeException.
        assertEquals(Collections.singletonMap("app1", "se/cret"),
                SubscribeClient.getAppSecretMap(Collections.singleton("app1/se/cret")));
        assertThrows(SdkSubscribeException.class, () -> SubscribeClient.getAppSecretMap(Collections.singleton("/secret")));
    }

    @Test
    void openFalseStartsNothing() throws Exception {
        // The app is pointed at a free local port; if the client connected, accept would return
        // within the 1 s timeout instead of throwing SocketTimeoutException.
        try (ServerSocket gateway = new ServerSocket(0);
             ConfigurableApplicationContext ignored = SpringApplication.run(ExampleApplication.class,
                     "--subscribe.server.port=" + gateway.getLocalPort(), "--subscribe.client.open=false")) {
            gateway.setSoTimeout(1000);
            assertThrows(SocketTimeoutException.class, gateway::accept);
        }
    }
}
