/*
 * Spring Boot runner that calls start() on the injected SubscribeClient once the application has
 * started, which validates the settings and begins connecting.
 */
package com.gallevik.emc.sdk.client;

import javax.annotation.Resource;

import org.springframework.boot.CommandLineRunner;

/**
 * <p>Start the client after the program starts</p>
 */
public class InitStart implements CommandLineRunner {

    @Resource
    private SubscribeClient subscribeClient;

    @Override
    public void run(String... args) throws Exception {
        subscribeClient.start();
    }
}
