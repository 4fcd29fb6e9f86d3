/*
 * Pairs a product with its count of undelivered messages; ClientHandler binds the H frame's data
 * as a list of these for onGetUnreachedCount.
 */
package com.gallevik.emc.sdk.dto;

/**
 * <p>一个产品未送达的消息数</p>
 */
public class UnreachedCountDTO {

    /**
     * 产品ID
     */
    private String appId;
    /**
     * 未送达消息数
     */
    private Integer count;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    @Override
    public String toString() {
        return "UnreachedCountDTO{" +
                "appId=" + appId +
                ", count=" + count +
                '}';
    }
}
