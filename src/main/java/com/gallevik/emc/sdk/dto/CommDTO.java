/*
 * Carries one message as a type tag plus an untyped payload. Each setter returns the same object
 * so calls can be chained, and toString prints both fields.
 */
package com.gallevik.emc.sdk.dto;

import com.gallevik.emc.sdk.enmu.CommType;

public class CommDTO {
    private CommType type;
    private Object data;
    public CommType getType() {
        return type;
    }

    public CommDTO setType(CommType type) {
        this.type = type;
        return this;
    }

    public Object getData() {
        return data;
    }

    public CommDTO setData(Object data) {
        this.data = data;
        return this;
    }
    /**
     * Leaves both fields null until the setters are called.
     */
    public CommDTO() {
    }

    public CommDTO(CommType type) {
        this.type = type;
    }
    public CommDTO(CommType type, Object data) {
        this.type = type;
        this.data = data;
    }

    @Override
    public String toString() {
        return "CommDTO{" +
                "type=" + type +
                ", data=" + data +
                '}';
    }
}
