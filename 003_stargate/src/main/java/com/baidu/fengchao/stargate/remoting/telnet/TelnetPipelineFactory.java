/*
 * Builds each telnet connection's pipeline: input is split into lines of at most 65536 bytes on CR
 * LF or LF, decoded and encoded as UTF-8 strings, then handed to the command handler.
 */
package com.baidu.fengchao.stargate.remoting.telnet;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.codec.frame.DelimiterBasedFrameDecoder;
import org.jboss.netty.handler.codec.frame.Delimiters;
import org.jboss.netty.handler.codec.string.StringDecoder;
import org.jboss.netty.handler.codec.string.StringEncoder;
import org.jboss.netty.util.CharsetUtil;

/**
 * telnet控制台的pipeline：按行切分，字符串编解码，交给TelnetServerHandler执行命令.
 */
public class TelnetPipelineFactory implements ChannelPipelineFactory {

    /**
     * One handler instance serves every pipeline; that works because it is marked Sharable and
     * keeps no per-connection fields.
     */
    private final TelnetServerHandler handler = new TelnetServerHandler();

    public ChannelPipeline getPipeline() throws Exception {
        ChannelPipeline p = Channels.pipeline();
        p.addLast("framer", new DelimiterBasedFrameDecoder(65536, Delimiters.lineDelimiter()));
        p.addLast("decoder", new StringDecoder(CharsetUtil.UTF_8));
        p.addLast("encoder", new StringEncoder(CharsetUtil.UTF_8));
        p.addLast("handler", handler);
        return p;
    }
}
