/*
 * Spring Boot binds the settings under the "subscribe" prefix into two nested groups, the server
 * address and the client options. Each group is created with defaults, so keys left unset keep the
 * values below. Spring fills the groups through their getters and setters, and the class holds no
 * logic of its own.
 */
package com.gallevik.emc.sdk.properties;

import com.gallevik.emc.sdk.constants.SdkConstants;

import java.util.Set;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "subscribe")
public class SubscribeProperties {
    /**
     * 默认一个消息最大100kb
     */
    public static final int DEFAULT_MAX_FRAME_LENGTH = 100*1024;
    /**
     * Built eagerly, so subscribe.server.* keys bind onto an existing object and getServer returns
     * null only after setServer is given null.
     */
    private Server server = new Server();
    private Client client = new Client();
    public static class Server {
        private String ip;
        /**
         * Used when no port is configured. The ip field has no default and stays null.
         */
        private int port = 9765;

        public String getIp() {
            return ip;
        }

        public void setIp(String ip) {
            this.ip = ip;
        }

        public int getPort() {
            return port;
        }

        public void setPort(int port) {
            this.port = port;
        }
    }
    public static class Client {
        /**
         * 100*1024 gives 102400.
         */
        private int maxFrameLength = DEFAULT_MAX_FRAME_LENGTH;
        /**
         * Defaults to SdkConstants.TCP_MSG_END_CHARACTER, "$$".
         */
        private String lineSeparator = SdkConstants.TCP_MSG_END_CHARACTER;
        /**
         * Kept as a plain string that the setter stores as given, so the name is not validated
         * when bound.
         */
        private String charsetName = "UTF-8";
        /**
         * Defaults to 60 * 1000 = 60000.
         */
        private int heartbeatTime = 60 * 1000;
        // 是否自动捞取数据
        private boolean autoGrepData = false;
        // appId/secret
        private Set<String> appAndSecrets;
        // 重连延时机制
        private long reconnectDelay = 5;
        // 是否开启 emc 订阅功能，默认开启
        private boolean open = true;

        /**
         * True by default, so the subscription feature stays on unless open is set to false.
         */
        public boolean isOpen() {
            return open;
        }

        public void setOpen(boolean open) {
            this.open = open;
        }

        /**
         * Defaults to 20. It is declared among the methods but binds like the other fields.
         */
        private int grepSize = 20;

        public boolean isAutoGrepData() {
            return autoGrepData;
        }

        public void setAutoGrepData(boolean autoGrepData) {
            this.autoGrepData = autoGrepData;
        }

        public long getReconnectDelay() {
            return reconnectDelay;
        }

        public void setReconnectDelay(long reconnectDelay) {
            this.reconnectDelay = reconnectDelay;
        }

        public int getMaxFrameLength() {
            return maxFrameLength;
        }

        /**
         * Stored as given with no range check, so zero or negative values pass through to whatever
         * reads them.
         */
        public void setMaxFrameLength(int maxFrameLength) {
            this.maxFrameLength = maxFrameLength;
        }

        public String getLineSeparator() {
            return lineSeparator;
        }

        public void setLineSeparator(String lineSeparator) {
            this.lineSeparator = lineSeparator;
        }

        public String getCharsetName() {
            return charsetName;
        }

        public void setCharsetName(String charsetName) {
            this.charsetName = charsetName;
        }

        public int getHeartbeatTime() {
            return heartbeatTime;
        }

        public void setHeartbeatTime(int heartbeatTime) {
            this.heartbeatTime = heartbeatTime;
        }

        /**
         * Null unless configured; each entry is one "appId/secret" string, and the Set drops
         * duplicate entries.
         */
        public Set<String> getAppAndSecrets() {
            return appAndSecrets;
        }

        public void setAppAndSecrets(Set<String> appAndSecrets) {
            this.appAndSecrets = appAndSecrets;
        }

        public int getGrepSize() {
            return grepSize;
        }

        public void setGrepSize(int grepSize) {
            this.grepSize = grepSize;
        }
    }

    public Server getServer() {
        return server;
    }

    /**
     * Replacing the group discards its defaults, and a null here makes getServer return null.
     */
    public void setServer(Server server) {
        this.server = server;
    }

    public Client getClient() {
        return client;
    }

    public void setClient(Client client) {
        this.client = client;
    }
}
