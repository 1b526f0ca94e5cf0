/*
 * Runs a Netty NIO server that accepts telnet connections and gives each one a pipeline built by
 * TelnetPipelineFactory. The constructor fixes the bind address. start() builds the boss and
 * worker pools, binds, and tracks the listening channel in a channel group that addChannel() also
 * fills. close() shuts every grouped channel, frees the pools and releases threads blocked in
 * join(), so start() must run before close() or getPort().
 */
package com.baidu.fengchao.stargate.remoting.telnet;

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

/**
 * TelnetServer
 * 
 * 
 */
public class TelnetServer implements Server {
    
    private static final Logger LOG = LoggerFactory.getLogger(TelnetServer.class);
    
    private Channel serverChannel;
    
    protected final ChannelGroup allChannels = new DefaultChannelGroup("telnet-server");
    
    private ChannelFactory channelFactory;
    
    private CountDownLatch closed = new CountDownLatch(1);
    
    private final TelnetPipelineFactory serverPipeLineFactory;
    
    private String host;
    
    private int port;
    
    public TelnetServer(URI url) {
        port = url.getPort();
        host = NetUtils.isInvalidLocalHost(url.getHost()) ? "0.0.0.0" : url.getHost();
        serverPipeLineFactory = new TelnetPipelineFactory();
    }
    
    @Override
    public void start() {
        LOG.trace("Telnet Server starting... at " + host + ":" + port);
        InetSocketAddress addr = new InetSocketAddress(host, port);
        channelFactory =
                new NioServerSocketChannelFactory(Executors.newCachedThreadPool(new CustomizableThreadFactory("NettyServerBoss", true)),
                        Executors.newCachedThreadPool(new CustomizableThreadFactory("NettyServerWorker", true)));
        ServerBootstrap bootstrap = new ServerBootstrap(channelFactory);
        bootstrap.setPipelineFactory(serverPipeLineFactory);
        // Applies to each accepted connection and turns off Nagle batching, so short command
        // replies go out at once.
        bootstrap.setOption("child.tcpNoDelay", true);
        serverChannel = bootstrap.bind(addr);
        allChannels.add(serverChannel);
        LOG.trace("Rpc Server started... at " + port);
    }
    
    @Override
    public void close() {
        LOG.info("Telnet Server closing... at " + host + ":" + port);
        // Waits until every grouped channel, listener and connections alike, has closed before the
        // thread pools are released.
        ChannelGroupFuture future = allChannels.close();
        future.awaitUninterruptibly();
        channelFactory.releaseExternalResources();
        // Counting down last wakes join() callers only after all resources are freed.
        closed.countDown();
        LOG.info("Telnet Server closed... at " + host + ":" + port);
    }
    
    @Override
    public int getPort() {
        // Reads the port actually bound, so a requested port of 0 reports the one the system
        // picked.
        return ((InetSocketAddress) serverChannel.getLocalAddress()).getPort();
    }
    
    @Override
    public void join() throws InterruptedException {
        this.closed.await();
    }
    
    @Override
    public void registerService(Requestor<?> service) {
    }
    
    @Override
    public void unregisterService(Requestor<?> requestor) {
    }
    
    public void addChannel(Channel channel) {
        allChannels.add(channel);
    }
    
}
