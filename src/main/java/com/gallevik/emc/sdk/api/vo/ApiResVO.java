/*
 * Pairs a QueryName with that query's result, typed as Object so any payload shape fits and
 * callers must check or cast it. It has constructors, getters, setters and a toString that prints
 * both fields; nothing is validated.
 */
package com.gallevik.emc.sdk.api.vo;

import com.gallevik.emc.sdk.enmu.QueryName;

/**
 * <p>
 * API 响应VO
 * </p>
 */
public class ApiResVO {

    /**
     * 查询功能名称
     */
    private QueryName queryName;
    /**
     * 请求结果
     */
    private Object result;

    public ApiResVO() {
    }

    public ApiResVO(QueryName queryName, Object result) {
        this.queryName = queryName;
        this.result = result;
    }

    public QueryName getQueryName() {
        return queryName;
    }

    public void setQueryName(QueryName queryName) {
        this.queryName = queryName;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    @Override
    public String toString() {
        return "ApiResVO{" +
                "queryName=" + queryName +
                ", result=" + result +
                '}';
    }
}
