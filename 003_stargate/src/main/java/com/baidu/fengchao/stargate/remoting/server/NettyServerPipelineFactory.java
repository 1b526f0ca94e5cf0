/*
 * Builds the Netty pipeline for each server connection. It adds length-prefixed framing in both
 * directions, then an ExecutionHandler that hands upstream events to a business thread pool, then
 * the supplied handler. Pool size, memory limits per channel and in total, and keep-alive all come
 * from URI parameters, with defaults. The executor, encoder and handler are single instances
 * shared by every pipeline, while each pipeline gets a fresh decoder.
 */
package com.baidu.fengchao.stargate.remoting.server;

import com.baidu.fengchao.stargate.common.URI;
import com.baidu.fengchao.stargate.common.constants.Constants;
import com.baidu.fengchao.stargate.common.utils.CustomizableThreadFactory;

import java.util.concurrent.TimeUnit;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.ChannelUpstreamHandler;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.codec.frame.LengthFieldBasedFrameDecoder;
import org.jboss.netty.handler.codec.frame.LengthFieldPrepender;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;
import org.jboss.netty.handler.execution.ExecutionHandler;
import org.jboss.netty.handler.execution.MemoryAwareThreadPoolExecutor;

public class NettyServerPipelineFactory implements ChannelPipelineFactory {

    private final ChannelUpstreamHandler handler;
    private final ExecutionHandler executor;
    private final OneToOneEncoder frameEncoder;

    public NettyServerPipelineFactory(final URI uri, final ChannelUpstreamHandler handler) {
        this.handler = handler;

        // MemoryAwareThreadPoolExecutor limits the memory held by queued events, both per channel
        // and across all channels, and idle threads time out after the keep-alive, which defaults
        // to 30000 ms.
        this.executor =
                new ExecutionHandler(
                        new MemoryAwareThreadPoolExecutor(
                                uri.getParameter("nettyserver.bizexecutor.pool.size",
                                                 Constants.DEFAULT_NETTYSERVER_BIZ_EXECUTOR_POOL_SIZE),
                                uri.getParameter("nettyserver.bizexecutor.max.channel.mem",
                                                 Constants.DEFAULT_NETTYSERVER_BIZ_EXECUTOR_MAX_CHANNEL_MEM),
                                uri.getParameter("nettyserver.bizexecutor.max.total.mem",
                                                 Constants.DEFAULT_NETTYSERVER_BIZ_EXECUTOR_MAX_TOTAL_MEM),
                                uri.getParameter("nettyserver.bizexecutor.keep.alive.time", 30000),
                                TimeUnit.MILLISECONDS,
                                new CustomizableThreadFactory("ServerBizExecutor", true)));

        // Prepends a 4-byte length of the payload to each outgoing message, which matches the
        // framing the decoder below expects.
        this.frameEncoder = new LengthFieldPrepender(4);
    }

    public ChannelPipeline getPipeline() throws Exception {
        ChannelPipeline p = Channels.pipeline();

        // A new decoder is created for each pipeline because it buffers partial frames for its own
        // connection. It reads a 4-byte length at offset 0 and strips it, so 00 00 00 05 followed
        // by five bytes yields one five-byte frame.
        p.addLast("frameDecoder", new LengthFieldBasedFrameDecoder(Integer.MAX_VALUE, 0, 4, 0, 4));
        p.addLast("frameEncoder", frameEncoder);

        // Sits after the framing so pooled threads receive whole frames and the I/O workers are
        // not tied up by handler work.
        p.addLast("executor", executor);

        p.addLast("handler", handler);

        return p;
    }

    /**
     * Exposed so the server's close can release this executor's threads.
     */
    public ExecutionHandler getExecutionHandler() {
        return executor;
    }
}
