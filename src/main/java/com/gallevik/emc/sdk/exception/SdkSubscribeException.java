/*
 * Unchecked exception with a message only, so no caller must catch it.
 */
package com.gallevik.emc.sdk.exception;

/**
 * sdk 错误
 */

public class SdkSubscribeException extends RuntimeException{
    public SdkSubscribeException(String msg) {
        super(msg);
    }
}
