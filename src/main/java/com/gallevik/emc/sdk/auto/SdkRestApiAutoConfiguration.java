/*
 * Registers a new SubscribeProperties bean and, only when the context has no Snowflake bean yet, a
 * Snowflake ID generator built with fixed constructor arguments. SubscribeClient uses that
 * generator to number outgoing commands.
 */
package com.gallevik.emc.sdk.auto;

import cn.hutool.core.lang.Snowflake;

import com.gallevik.emc.sdk.properties.SubscribeProperties;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * <p>sdk 配置类</p>
 */
@Configuration
public class SdkRestApiAutoConfiguration {

    @Bean
    public SubscribeProperties subscribeProperties() {
        return new SubscribeProperties();
    }

    @Bean
    @ConditionalOnMissingBean(Snowflake.class)
    public Snowflake snowflake() {
        return new Snowflake(5L, 11L);
    }


}
