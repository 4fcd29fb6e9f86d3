/*
 * Starts the Spring Boot application with the SDK enabled, takes the SubscribeClient bean, then
 * reads standard input line by line and turns each line into one client call until input ends. A
 * RuntimeException from a call, such as a refused parameter, is logged as a warning so one bad
 * line does not end the loop. The tests start the application through SpringApplication.run, so
 * they never enter this input loop.
 */
package com.gallevik.emc.sdk.example;

import com.gallevik.emc.sdk.annotaion.EnableSubscribeClient;
import com.gallevik.emc.sdk.api.vo.DeviceStatusQueryVO;
import com.gallevik.emc.sdk.client.SubscribeClient;
import com.gallevik.emc.sdk.dto.CommandReqDTO;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * <p>示例应用：启用 SDK，设置见 application.properties；标准输入的每行调用 SubscribeClient 的一个方法：
 * single APPID DEVICEID COMMAND | batch APPID COMMAND | count | grep | status [APPID,APPID | APPID DEVICEID]</p>
 */
@SpringBootApplication
@EnableSubscribeClient
public class ExampleApplication {

    private static final Logger log = LoggerFactory.getLogger(ExampleApplication.class);

    public static void main(String[] args) throws Exception {
        SubscribeClient client = SpringApplication.run(ExampleApplication.class, args).getBean(SubscribeClient.class);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            // An empty line gives one empty word, which falls through to the usage message.
            String[] words = line.trim().split("\\s+");
            CommandReqDTO command = new CommandReqDTO();
            command.setAppId(words.length > 1 ? words[1] : null);
            // The last word is the command, so a command cannot contain spaces; "single app1 dev1
            // reboot" gives appId app1, deviceId dev1 and command reboot.
            command.setCommand(words[words.length - 1]);
            try {
                if ("single".equals(words[0]) && words.length == 4) {
                    command.setDeviceId(words[2]);
                    log.info("msgId: {}", client.singleSend(command));
                } else if ("batch".equals(words[0]) && words.length == 3) {
                    log.info("msgId: {}", client.batchSend(command));
                } else if ("count".equals(words[0])) {
                    client.getUnreceivedCount();
                } else if ("grep".equals(words[0])) {
                    client.grepUnreceivedMsg();
                } else if ("status".equals(words[0])) {
                    // "status" alone passes null, "status app1,app2" sets appIds to {app1, app2},
                    // and "status app1 dev1" sets appId and deviceId; words after the device are
                    // ignored.
                    DeviceStatusQueryVO vo = words.length > 1 ? new DeviceStatusQueryVO() : null;
                    if (words.length == 2) {
                        vo.setAppIds(new HashSet<>(Arrays.asList(words[1].split(","))));
                    } else if (words.length > 2) {
                        vo.setAppId(words[1]);
                        vo.setDeviceId(words[2]);
                    }
                    client.deviceStatusQuery(vo);
                } else {
                    log.info("single APPID DEVICEID COMMAND | batch APPID COMMAND | count | grep | status [APPID,APPID | APPID DEVICEID]");
                }
            } catch (RuntimeException e) {
                log.warn("{}: {}", e.getClass().getSimpleName(), e.getMessage());
            }
        }
    }
}
