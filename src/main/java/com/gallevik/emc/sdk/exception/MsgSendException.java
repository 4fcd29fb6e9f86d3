/*
 * Unchecked exception holding only a message, so callers need not declare it.
 */
package com.gallevik.emc.sdk.exception;

public class MsgSendException extends RuntimeException{
    public MsgSendException(String msg) {
        super(msg);
    }
}
