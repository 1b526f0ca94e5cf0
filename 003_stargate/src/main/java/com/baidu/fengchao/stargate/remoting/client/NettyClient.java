/*
 * Implements Client over a Netty NIO socket. connect builds the bootstrap, the pipeline and a
 * NettyClientHandler for one URI, then opens the channel at once. transceive registers the
 * callback with the handler, encodes the request with the protostuff codec and writes it;
 * responses come back through the handler, which finds callbacks by request id. A read-write lock
 * guards the channel: senders hold the read lock, and getChannel moves to the write lock only when
 * the channel must be opened again, so a dropped connection is reopened on the next send. close
 * disconnects, fails pending callbacks and releases the thread pools.
 */
package com.baidu.fengchao.stargate.remoting.client;

import com.baidu.fengchao.stargate.common.Callback;
import com.baidu.fengchao.stargate.common.Request;
import com.baidu.fengchao.stargate.common.Response;
import com.baidu.fengchao.stargate.common.URI;
import com.baidu.fengchao.stargate.common.codec.Codec;
import com.baidu.fengchao.stargate.common.ext.ExtensionLocator;
import com.baidu.fengchao.stargate.common.utils.CustomizableThreadFactory;
import com.baidu.fengchao.stargate.remoting.Client;
import com.baidu.fengchao.stargate.remoting.core.CallbackManager;
import com.baidu.fengchao.stargate.remoting.core.RpcRequest;
import com.baidu.fengchao.stargate.remoting.exceptions.RpcConnectionException;
import com.baidu.fengchao.stargate.remoting.exceptions.RpcException;
import com.baidu.fengchao.stargate.remoting.exceptions.RpcExecutionException;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NettyClient implements Client {

    private static final Logger LOG = LoggerFactory.getLogger(NettyClient.class);
    private ChannelFactory channelFactory;
    private Channel channel;
    private URI uri;
    private NettyClientHandler handler;
    private NettyClientPipelineFactory clientPipeLineFactory;
    private InetSocketAddress remoteAddr;
    /**
     * The read lock is held while the channel is used and the write lock while it is replaced or
     * cleared.
     */
    private ReadWriteLock stateLock = new ReentrantReadWriteLock();
    private ClientBootstrap bootstrap;
    /**
     * volatile, so isClosed called on another thread sees the value that close set.
     */
    private volatile boolean closed;

    private static boolean isChannelReady(Channel channel) {
        // Not ready covers never connected, cleared by disconnect, and closed after a channel
        // error.
        return channel != null && channel.isOpen() && channel.isBound();

    }

    /**
     * ensure connected.<br/>
     * return channel if successfully connected.
     * 
     * @throws RpcException
     * 
     */
    private Channel getChannel() throws RpcException {
        // Precondition: the caller holds the read lock. It is released here because a
        // ReentrantReadWriteLock cannot upgrade a read hold, and asking for the write lock while
        // still reading would block forever.
        if (!isChannelReady(channel)) {
            stateLock.readLock().unlock();
            stateLock.writeLock().lock();
            try {
                // another thread may have connected while this one waited for the write lock
                if (isChannelReady(channel)) {
                    return channel;
                }
                LOG.trace("Connecting to " + remoteAddr);
                // Waits without interruption until the connect completes. A failure is wrapped in
                // RpcConnectionException, and the finally below still restores the read lock, so
                // the caller's unlock stays balanced.
                ChannelFuture channelFuture = bootstrap.connect(remoteAddr);

                channelFuture.awaitUninterruptibly();
                if (!channelFuture.isSuccess()) {
                    throw new RpcConnectionException("Error connecting to " + remoteAddr,
                            channelFuture.getCause());
                }
                channel = channelFuture.getChannel();

            } finally {
                // back to read lock.
                stateLock.readLock().lock();
                // Taking the read lock before dropping the write lock is the permitted downgrade.
                // No writer can slip in between, and the caller returns holding the read lock it
                // came with.
                stateLock.writeLock().unlock();
            }
        }

        return channel;
    }

    /**
     * disconnect from server.<br/>
     * correctly disconnect the connection with server. (if connection is
     * established)<br/>
     * 
     * @see #getChannel()
     * @param awaitCompletion
     */
    private void disconnect(boolean awaitCompletion, boolean cancelPendingRequests) {
        // The write lock makes this wait until every in-flight write holding the read lock has
        // finished.
        stateLock.writeLock().lock();
        try {
            if (channel != null) {
                LOG.trace("Disconnecting from " + remoteAddr);
                ChannelFuture closeFuture = channel.close();
                if (awaitCompletion) {
                    closeFuture.awaitUninterruptibly();
                }
                // Cleared so the next getChannel connects again instead of using the closed
                // channel.
                channel = null;
                if (cancelPendingRequests) {
                    LOG.warn("Removing pending request.");
                    // Every callback still pending for this uri receives an RpcConnectionException
                    // whose message is built from the simple class name, for example "NettyClient
                    // closed".
                    CallbackManager.handleExtraError(uri,
                            new RpcConnectionException(getClass().getSimpleName() + " closed"));
                }
            }
        } finally {
            stateLock.writeLock().unlock();
        }
    }

    /**
     * 关闭的时候断开连接.
     */
    @Override
    public void close() {
        try {
            disconnect(true, true);
        } finally {
            // release external resources.
            channelFactory.releaseExternalResources();
            clientPipeLineFactory.getExecutionHandler().releaseExternalResources();
        }
        closed = true;

    }

    /**
     * 将请求编码后写到发往服务端
     * 
     * @param request
     * @throws RpcException
     */
    private void writeDataPack(Request request) throws RpcException {
        Codec codec = ExtensionLocator.getInstance(Codec.class).getExtension("protostuff");
        byte[] content;
        try {
            // The cast sits inside the try, so a request that is not an RpcRequest, like any
            // encoding error, surfaces as RpcExecutionException before any lock is taken.
            content = codec.encode(RpcRequest.class, (RpcRequest) request);
        } catch (Throwable t) {
            throw new RpcExecutionException("encode error", t);
        }
        // Held across getChannel and the write, so disconnect cannot clear the channel between
        // fetching and writing.
        stateLock.readLock().lock();
        try {
            getChannel().write(ChannelBuffers.wrappedBuffer(content));
        } finally {
            stateLock.readLock().unlock();
        }
    }

    @Override
    public void connect(URI uri) throws RpcException {
        if(uri == null){
            throw new IllegalArgumentException("uri is null");
        }
        this.uri = uri;
        InetSocketAddress addr = new InetSocketAddress(uri.getHost(), uri.getPort());
        handler = new NettyClientHandler(uri);
        // Each connect creates a new channel factory with its own two cached thread pools, which
        // only close releases.
        channelFactory = new NioClientSocketChannelFactory(
                Executors.newCachedThreadPool(new CustomizableThreadFactory("NettyClientBoss", true)),
                Executors.newCachedThreadPool(new CustomizableThreadFactory("NettyClientWorker", true)));
        bootstrap = new ClientBootstrap(channelFactory);
        clientPipeLineFactory = new NettyClientPipelineFactory(uri, handler);
        bootstrap.setPipelineFactory(clientPipeLineFactory);

        // tcpNoDelay turns off Nagle's algorithm, so small requests are sent immediately instead
        // of being batched.
        bootstrap.setOption("tcpNoDelay", true);
        // Must be set before the getChannel call below, which connects to this address.
        remoteAddr = addr;

        // getChannel expects the read lock to be held, so it is taken around the call. A
        // connection failure propagates as RpcConnectionException, and then no request can be
        // sent.
        stateLock.readLock().lock();
        try {
            getChannel();
        } finally {
            stateLock.readLock().unlock();
        }

    }

    public URI getUri() {
        return uri;
    }

    public boolean isClosed(){
        return closed;
    }

    @Override
    public void transceive(Request request, Callback<Response> callback) throws RpcException {
        // A send failure is thrown to the caller, so it must not reach the callback as well: connect
        // (a failed connect also fires exceptionCaught) before the callback is registered.
        stateLock.readLock().lock();
        try {
            getChannel();
        } finally {
            stateLock.readLock().unlock();
        }
        handler.registerCallBack(request, callback);
        try {
            writeDataPack(request);
        } catch (RpcException e) {
            // On a write failure the callback is removed by request id before the exception is
            // rethrown, so nothing stays pending for that request.
            handler.unregisterCallBack(request.getId());
            throw e;
        }
    }

}
