/*
 * Carries a batch of messages for one product; ClientHandler binds E frames to it for onMessage.
 * list items stay untyped Objects, and total is a separate field that nothing here ties to the
 * list's size.
 */
package com.gallevik.emc.sdk.dto;

import java.util.List;

/**
 * <p>订阅消息：一个产品的设备数据</p>
 */
public class MessageDTO {

    /**
     * 产品ID
     */
    private String productId;
    /**
     * 消息条数
     */
    private Integer total;
    /**
     * 消息内容
     */
    private List<Object> list;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public Integer getTotal() {
        return total;
    }

    public void setTotal(Integer total) {
        this.total = total;
    }

    public List<Object> getList() {
        return list;
    }

    public void setList(List<Object> list) {
        this.list = list;
    }
}
