package com.gallevik.emc.sdk.example;

import com.gallevik.emc.sdk.annotaion.EnableSubscribeClient;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * <p>示例应用：启用 SDK，设置见 application.properties</p>
 */
@SpringBootApplication
@EnableSubscribeClient
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }
}
