/*
 * Handles inbound frames on the client side. Each message is decoded as an RpcResponse with the
 * protostuff codec, and the RpcContext saved under the response id is restored onto the current
 * thread. The callback registered under the client's uri for that id is then invoked and removed.
 * Channel errors fail every pending callback for the uri through CallbackManager and close the
 * channel. registerCallBack and unregisterCallBack are how NettyClient adds and withdraws
 * callbacks.
 */
package com.baidu.fengchao.stargate.remoting.client;

import com.baidu.fengchao.stargate.common.Callback;
import com.baidu.fengchao.stargate.common.Request;
import com.baidu.fengchao.stargate.common.Response;
import com.baidu.fengchao.stargate.common.URI;
import com.baidu.fengchao.stargate.common.codec.Codec;
import com.baidu.fengchao.stargate.common.ext.ExtensionLocator;
import com.baidu.fengchao.stargate.remoting.LocalContext;
import com.baidu.fengchao.stargate.remoting.core.CallbackManager;
import com.baidu.fengchao.stargate.remoting.core.RpcResponse;
import com.baidu.fengchao.stargate.remoting.exceptions.RpcConnectionException;

import java.nio.channels.ClosedChannelException;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NettyClientHandler extends SimpleChannelUpstreamHandler {

    private static final Logger LOG = LoggerFactory.getLogger(NettyClientHandler.class);
    private final Codec codec = ExtensionLocator.getInstance(Codec.class).getExtension("protostuff");
    private final URI uri;

    public NettyClientHandler(URI uri) {
        this.uri = uri;
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
        // The frame decoder has already stripped the 4-byte length prefix, so the buffer holds one
        // encoded response.
        ChannelBuffer buffer = (ChannelBuffer) e.getMessage();
        RpcResponse response;
        try {
            // Undecodable or null responses are only logged and dropped, and since no id is known
            // their callbacks stay registered.
            response = codec.decode(RpcResponse.class, buffer.array());
        } catch (Throwable t) {
            LOG.warn("decode error", t);
            return;
        }
        if (response == null) {
            LOG.warn("rpc response corrupted.");
            return;
        }
        
        // retoreRpcContext BEFORE unregisterCallBack
        LocalContext.getContext(response.getId()).retoreRpcContext();
        // A response whose callback is no longer registered, for example one already unregistered,
        // is logged and ignored.
        Callback<Response> callback = CallbackManager.getCallback(uri, response.getId());
        if (callback == null) {
            LOG.warn("Missing previous call info. id:" + response.getId());
            return;
        }
        try {
            // Errors thrown by the callback are logged, not propagated, and the finally removes
            // the callback in that case as well.
            callback.handleResult(response);
        } catch (Throwable t) {
            LOG.warn("handleResult Error", t);
        } finally {
            unregisterCallBack(response.getId());
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {

        LOG.warn("[Client]Unexpected exception from downstream.", e.getCause());
        // A ClosedChannelException is wrapped as RpcConnectionException, and other causes are
        // passed on unchanged. Closing the channel afterwards makes NettyClient's getChannel
        // reconnect on the next send.
        if (e.getCause() instanceof ClosedChannelException) {
            CallbackManager.handleExtraError(uri, new RpcConnectionException("[Client]channel closed by exception.", e.getCause()));
        } else {
            CallbackManager.handleExtraError(uri,e.getCause());
        }
        e.getChannel().close();
    }

    public void registerCallBack(Request request, Callback<Response> callback) {
        CallbackManager.putCallback(uri, request, callback);
    }

    public void unregisterCallBack(String id) {
        CallbackManager.removeCallback(uri, id);
    }
}
