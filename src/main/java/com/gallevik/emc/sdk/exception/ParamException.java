/*
 * Unchecked exception holding only a message, raised without a declared throws clause.
 */
package com.gallevik.emc.sdk.exception;

public class ParamException extends RuntimeException{
    public ParamException(String msg) {
        super(msg);
    }
}
