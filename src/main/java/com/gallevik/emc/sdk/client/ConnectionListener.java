package com.gallevik.emc.sdk.client;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.EventLoop;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>connect failed after operation</p>
 */
public class ConnectionListener implements ChannelFutureListener {

    /**
     * log *
     */
    private static final Logger log = LoggerFactory.getLogger(ConnectionListener.class);

    private SubscribeClient subscribeClient;

    private long reconnectDelay;

    /**
     * reconnectDelay is in seconds and is captured here, so later changes to
     * SubscribeClient.reconnectDelay affect only listeners created afterwards.
     */
    public ConnectionListener(long reconnectDelay, SubscribeClient subscribeClient) {
        this.reconnectDelay = reconnectDelay;
        this.subscribeClient = subscribeClient;
    }

    /**
     * Invoked when the I/O operation associated with the {@link ChannelFuture} has been completed.
     *
     * @param channelFuture the source {@link ChannelFuture} which called this callback
     */
    @Override
    public void operationComplete(ChannelFuture channelFuture) throws Exception {

        // Only failed connects are handled. A fresh Bootstrap is built on the same event loop
        // after the delay, and that connect attaches a new listener, so attempts repeat until one
        // succeeds.
        if (!channelFuture.isSuccess()) {
            log.info("-----------connect after {} seconds--------------", reconnectDelay);
            final EventLoop loop = channelFuture.channel().eventLoop();
            loop.schedule(() ->
                            subscribeClient.createBootstrap(new Bootstrap(), loop)
                    , reconnectDelay, TimeUnit.SECONDS);
        }
    }
}
