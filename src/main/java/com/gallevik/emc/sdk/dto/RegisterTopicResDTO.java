/*
 * Reports which products a registration accepted and which it refused. ClientHandler copies
 * topicOks into its static set when present and hands the whole object to onSubscribe; either set
 * may be null if the reply omits it.
 */
package com.gallevik.emc.sdk.dto;

import java.util.Set;

/**
 * <p>注册回执：接受与拒绝的产品ID</p>
 */
public class RegisterTopicResDTO {

    /**
     * 订阅成功的产品ID
     */
    private Set<String> topicOks;
    /**
     * 订阅失败的产品ID
     */
    private Set<String> topicFails;

    public Set<String> getTopicOks() {
        return topicOks;
    }

    public void setTopicOks(Set<String> topicOks) {
        this.topicOks = topicOks;
    }

    public Set<String> getTopicFails() {
        return topicFails;
    }

    public void setTopicFails(Set<String> topicFails) {
        this.topicFails = topicFails;
    }

    @Override
    public String toString() {
        return "RegisterTopicResDTO{" +
                "topicOks=" + topicOks +
                ", topicFails=" + topicFails +
                '}';
    }
}
