/*
 * Serves RPC requests on a Netty server channel. Each inbound buffer is decoded as an RpcRequest
 * with the protostuff codec extension, routed by service key to a registered Requestor, and run
 * with a fresh RpcContext filled from the channel. The Requestor's callback result, or any error
 * met on the way, becomes an RpcResponse under the request id, which is encoded and written back.
 * Services are added and removed through registerService and unregisterService while I/O threads
 * read the same map, hence the concurrent map. Every opened channel is handed to the owning
 * NettyServer.
 */
package com.baidu.fengchao.stargate.remoting.server;

import com.baidu.fengchao.stargate.common.Callback;
import com.baidu.fengchao.stargate.common.Requestor;
import com.baidu.fengchao.stargate.common.Response;
import com.baidu.fengchao.stargate.common.URI;
import com.baidu.fengchao.stargate.common.codec.Codec;
import com.baidu.fengchao.stargate.common.ext.ExtensionLocator;
import com.baidu.fengchao.stargate.remoting.RpcContext;
import com.baidu.fengchao.stargate.remoting.core.RpcRequest;
import com.baidu.fengchao.stargate.remoting.core.RpcResponse;
import com.baidu.fengchao.stargate.remoting.exceptions.RpcExecutionException;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 服务端处理器：解码请求，交给对应服务的Requestor执行，并把结果写回客户端
 */
public class NettyServerHandler extends SimpleChannelUpstreamHandler {

    private static final Logger LOG = LoggerFactory.getLogger(NettyServerHandler.class);

    private final Codec codec = ExtensionLocator.getInstance(Codec.class).getExtension("protostuff");

    private final NettyServer server;

    /** serviceKey -> 服务Requestor */
    private final Map<String, Requestor<?>> services = new ConcurrentHashMap<String, Requestor<?>>();

    public NettyServerHandler(NettyServer server) {
        this.server = server;
    }

    /**
     * A later registration under the same service key replaces the earlier one.
     */
    public void registerService(Requestor<?> requestor) {
        services.put(requestor.getUri().getServiceKey(), requestor);
    }

    /**
     * Removes by the requestor's service key, so whatever is registered under that key goes, even
     * if it is another instance.
     */
    public void unregisterService(Requestor<?> requestor) {
        services.remove(requestor.getUri().getServiceKey());
    }

    @Override
    public void channelOpen(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
        // 服务器关闭时一并关闭所有连接
        server.addChannel(e.getChannel());
        super.channelOpen(ctx, e);
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
        ChannelBuffer buffer = (ChannelBuffer) e.getMessage();
        // The whole readable content of the buffer is decoded as one request.
        byte[] bytes = new byte[buffer.readableBytes()];
        buffer.readBytes(bytes);
        final RpcRequest request;
        try {
            request = codec.decode(RpcRequest.class, bytes);
        } catch (Throwable t) {
            LOG.warn("decode error", t);
            return;
        }
        if (request == null) {
            LOG.warn("rpc request corrupted.");
            return;
        }
        final Channel channel = e.getChannel();
        URI uri = request.getUri();
        // A request without a URI is treated like one for an unknown service.
        Requestor<?> requestor = uri == null ? null : services.get(uri.getServiceKey());
        if (requestor == null) {
            // Unknown services are answered with an RpcExecutionException under the request's id,
            // so the caller gets an error rather than no reply.
            write(channel, new RpcResponse(request.getId(), null, new RpcExecutionException("No such Service "
                    + (uri == null ? null : uri.getServiceKey()))));
            return;
        }

        // The worker threads are pooled: each request starts from an empty context.
        RpcContext.removeContext();
        RpcContext context = RpcContext.getContext();
        context.setUri(requestor.getUri());
        context.setRequest(request);
        // The casts hold for socket channels, whose addresses are InetSocketAddress.
        InetSocketAddress local = (InetSocketAddress) channel.getLocalAddress();
        InetSocketAddress remote = (InetSocketAddress) channel.getRemoteAddress();
        context.setLocalAddress(local.getAddress().getHostAddress(), local.getPort());
        context.setRemoteAddress(remote.getAddress().getHostAddress(), remote.getPort());
        // begin holds the start time in milliseconds for code that reads the context during or
        // after the call.
        context.set("begin", System.currentTimeMillis());
        try {
            // The callback may run later on another thread; it writes through the captured channel
            // and reuses the request id for errors.
            requestor.request(request, new Callback<Response>() {
                public void handleResult(Response response) {
                    write(channel, response);
                }

                public void handleError(Throwable t) {
                    write(channel, new RpcResponse(request.getId(), null, t));
                }
            });
        } catch (Throwable t) {
            // A synchronous throw from the requestor is answered as an RpcExecutionException
            // carrying it as cause.
            LOG.warn("request error, service:" + uri.getServiceKey(), t);
            write(channel, new RpcResponse(request.getId(), null, new RpcExecutionException("request error", t)));
        }
    }

    private void write(Channel channel, Response response) {
        // Other Response types are copied into an RpcResponse, so the codec always encodes the one
        // class.
        RpcResponse rpcResponse = response instanceof RpcResponse ? (RpcResponse) response
                : new RpcResponse(response.getId(), response.getResult(), response.getException());
        byte[] content;
        try {
            content = codec.encode(RpcResponse.class, rpcResponse);
        } catch (Throwable t) {
            // 结果无法编码时改为返回异常
            LOG.warn("encode error", t);
            // The fallback response carries only the encode error's text, not the original result
            // or exception; if even that cannot be encoded, nothing is written and the error is
            // only logged.
            try {
                content = codec.encode(RpcResponse.class, new RpcResponse(rpcResponse.getId(), null,
                        new RpcExecutionException("response encode error: " + t)));
            } catch (Throwable th) {
                LOG.warn("encode error", th);
                return;
            }
        }
        channel.write(ChannelBuffers.wrappedBuffer(content));
    }

    /**
     * Any exception reaching the end of the pipeline is logged and closes that connection.
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
        LOG.warn("[Server]Unexpected exception from downstream.", e.getCause());
        e.getChannel().close();
    }
}
