/*
 * Holds the beans that @EnableSubscribeClient imports: the shared SubscribeClient from instance(),
 * a DefaultMessageHandler used only when no other MessageHandler bean exists, and an InitStart
 * runner that starts the client. The runner is registered unless subscribe.client.open is set to
 * something other than true; a missing property counts as true.
 */
package com.gallevik.emc.sdk.auto;

import com.gallevik.emc.sdk.client.InitStart;
import com.gallevik.emc.sdk.client.SubscribeClient;
import com.gallevik.emc.sdk.client.handler.DefaultMessageHandler;
import com.gallevik.emc.sdk.client.handler.MessageHandler;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;

/**
 * <p>gateway client configuration</p>
 */
public class SubscribeClientConfiguration {

    @Bean(name = {"subscribeClient"})
    private SubscribeClient subscribeClient() {
        return SubscribeClient.instance();
    }

    @Bean
    @ConditionalOnMissingBean(value = MessageHandler.class)
    private DefaultMessageHandler defaultMessageHandler() {
        return new DefaultMessageHandler();
    }

    @Bean
    @ConditionalOnProperty(prefix = "subscribe.client", name = {"open"}, havingValue = "true", matchIfMissing = true)
    public InitStart initStart() {
        return new InitStart();
    }

}
