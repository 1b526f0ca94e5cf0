/*
 * Runs a Netty 3 TCP RPC server for one URI. The constructor wires a NettyServerHandler, which
 * holds the registered requestors, into a pipeline factory. start binds a NIO boss/worker channel
 * factory to host:port and tracks the listening channel in allChannels, and addChannel lets other
 * code add more channels to that group. close shuts every tracked channel, frees both thread pools
 * and the pipeline's executor, then opens the latch that join blocks on. close relies on start
 * having created the channel factory.
 */
package com.baidu.fengchao.stargate.remoting.server;

import com.baidu.fengchao.stargate.common.Requestor;
import com.baidu.fengchao.stargate.common.URI;
import com.baidu.fengchao.stargate.common.utils.CustomizableThreadFactory;
import com.baidu.fengchao.stargate.common.utils.NetUtils;
import com.baidu.fengchao.stargate.remoting.Server;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.ChannelGroupFuture;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NettyServer implements Server {

    private static final Logger LOG = LoggerFactory.getLogger(NettyServer.class);
    private Channel serverChannel;
    /**
     * Holds the listening channel and any channels added through addChannel, so a single close
     * call shuts them all.
     */
    protected final ChannelGroup allChannels = new DefaultChannelGroup("netty-rpc-server");
    private ChannelFactory channelFactory;
    private NettyServerHandler handler;
    /**
     * Has a count of one, and close releases it so every thread waiting in join returns.
     */
    private CountDownLatch closed;
    private final NettyServerPipelineFactory serverPipeLineFactory;
    private String host;
    private int port;

    /**
     * 
     * @param uri 构造地址
     */
    public NettyServer(final URI uri) {
        handler = new NettyServerHandler(this);
        closed = new CountDownLatch(1);
        serverPipeLineFactory = new NettyServerPipelineFactory(uri, handler);
        port = uri.getPort();
        host = NetUtils.isInvalidLocalHost(uri.getHost()) ? "0.0.0.0" : uri.getHost();
    }

    @Override
    public void registerService(Requestor<?> requestor) {
        handler.registerService(requestor);
    }

    @Override
    public void unregisterService(Requestor<?> requestor) {
        handler.unregisterService(requestor);
    }

    @Override
    public void start() {
        LOG.trace("Rpc Server starting... at " + host + ":" + port);

        InetSocketAddress addr = new InetSocketAddress(host, port);

        // Configure the server.
        channelFactory =
                new NioServerSocketChannelFactory(Executors
                                                          .newCachedThreadPool(new CustomizableThreadFactory(
                                                                  "NettyServerBoss", true)),
                                                  Executors
                                                          .newCachedThreadPool(new CustomizableThreadFactory(
                                                                  "NettyServerWorker", true)));

        ServerBootstrap b = new ServerBootstrap(channelFactory);
        b.setPipelineFactory(serverPipeLineFactory);
        // The "child." prefix applies the option to accepted connections, turning off Nagle's
        // algorithm so small replies go out without delay.
        b.setOption("child.tcpNoDelay", true);

        // Bind and start to accept incoming connections.
        serverChannel = b.bind(addr);
        allChannels.add(serverChannel);
        LOG.trace("Rpc Server started... at " + port);
    }

    @Override
    public void close() {
        LOG.info("Rpc Server closing... at " + host + ":" + port);
        ChannelGroupFuture future = allChannels.close();
        // Waits until every channel has closed before releasing the pools those channels run on.
        future.awaitUninterruptibly();
        channelFactory.releaseExternalResources();
        serverPipeLineFactory.getExecutionHandler().releaseExternalResources();
        closed.countDown();
        LOG.info("Rpc Server closed... at " + host + ":" + port);
    }

    @Override
    public int getPort() {
        if (serverChannel != null) {
            // Reads the port from the bound socket, so a URI port of 0 reports the port the system
            // picked; before start the method returns 0.
            return ((InetSocketAddress) serverChannel.getLocalAddress()).getPort();
        }
        return 0;
    }

    @Override
    public void join() throws InterruptedException {
        closed.await();
    }

    @Override
    public void addChannel(Channel channel) {
        this.allChannels.add(channel);
    }
}
