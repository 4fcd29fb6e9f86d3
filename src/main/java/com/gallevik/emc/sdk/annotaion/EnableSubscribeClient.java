package com.gallevik.emc.sdk.annotaion;

import com.gallevik.emc.sdk.auto.SubscribeClientConfiguration;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * <p>emc gateway client</p>
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import({SubscribeClientConfiguration.class})
public @interface EnableSubscribeClient {
}
