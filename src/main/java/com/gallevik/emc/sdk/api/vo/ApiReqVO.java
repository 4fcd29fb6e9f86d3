/*
 * Carries one API query for the server: a QueryName that selects the query and a free-form
 * parameter map. SubscribeClient builds it with the two-argument constructor, wraps it in a
 * CommDTO and writes it to the channel. No constructor checks its arguments, so either field may
 * be null.
 */
package com.gallevik.emc.sdk.api.vo;

import com.gallevik.emc.sdk.enmu.QueryName;

import java.util.Map;

/**
 * <p>
 * API 请求VO
 * </p>
 */
public class ApiReqVO {

    /**
     * 查询功能名称
     */
    private QueryName queryName;
    /**
     * 参数Map
     */
    private Map<String, Object> paramMap;

    public ApiReqVO() {
    }

    public ApiReqVO(QueryName queryName) {
        this.queryName = queryName;
    }

    /**
     * Keeps the caller's map object, so later changes to that map show in this request.
     */
    public ApiReqVO(QueryName queryName, Map<String, Object> paramMap) {
        this.queryName = queryName;
        this.paramMap = paramMap;
    }

    public QueryName getQueryName() {
        return queryName;
    }

    public void setQueryName(QueryName queryName) {
        this.queryName = queryName;
    }

    public Map<String, Object> getParamMap() {
        return paramMap;
    }

    public void setParamMap(Map<String, Object> paramMap) {
        this.paramMap = paramMap;
    }

    @Override
    public String toString() {
        return "ApiReqVO{" +
                "queryName=" + queryName +
                ", paramMap=" + paramMap +
                '}';
    }
}
