/*
 * Runs a line-based console. On connect it writes the prompt; each received line is trimmed and
 * split into words, the first naming a CommandHandler extension that gets the channel and the
 * remaining words as arguments. The command's result, or an error text, is written followed by the
 * prompt, and an empty line just gets a new prompt.
 */
package com.baidu.fengchao.stargate.remoting.telnet;

import com.baidu.fengchao.stargate.common.ext.ExtensionLocator;

import java.util.ArrayList;
import java.util.List;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandler.Sharable;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 执行一行命令 "command args..."：由名为command的CommandHandler扩展处理，写回其结果和提示符.
 */
@Sharable
public class TelnetServerHandler extends SimpleChannelUpstreamHandler {

    private static final Logger LOG = LoggerFactory.getLogger(TelnetServerHandler.class);

    static final String PROMPT = "star> ";

    @Override
    public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) {
        e.getChannel().write(PROMPT);
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
        Channel channel = e.getChannel();
        List<String> words = split(((String) e.getMessage()).trim());
        if (!words.isEmpty()) {
            // Removing the first word leaves the arguments; a command alone gives an empty array.
            String command = words.remove(0);
            String[] args = words.toArray(new String[words.size()]);
            String result;
            // Unknown commands are answered in text instead of thrown, and a command that throws
            // is answered with its Throwable's text.
            if (ExtensionLocator.getInstance(CommandHandler.class).hasExtension(command)) {
                try {
                    result = ExtensionLocator.getInstance(CommandHandler.class).getExtension(command).telnet(channel, args);
                } catch (Throwable t) {
                    LOG.error("telnet command " + command + " failed", t);
                    result = "Failed to execute command " + command + ", cause: " + t;
                }
            } else {
                result = "Unsupported command: " + command;
            }
            // If the command closed the channel, nothing more is written, not even the prompt.
            if (!channel.isConnected()) {
                return;
            }
            // A null result writes only the prompt.
            if (result != null) {
                channel.write(result + "\r\n");
            }
        }
        channel.write(PROMPT);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
        LOG.warn("telnet channel error: " + e.getCause());
        e.getChannel().close();
    }

    /**
     * 按空白切分，引号和括号内的空白不切分，使 invoke s.m(1, "a b") 的参数保持为一个
     */
    private static List<String> split(String line) {
        List<String> words = new ArrayList<String>();
        StringBuilder word = new StringBuilder();
        int depth = 0;
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            // A quote toggles quoting unless a backslash precedes it; the quote and the backslash
            // both stay in the word.
            if (c == '"' && (i == 0 || line.charAt(i - 1) != '\\')) {
                quoted = !quoted;
            } else if (!quoted && (c == '(' || c == '[' || c == '{')) {
                depth++;
            } else if (!quoted && (c == ')' || c == ']' || c == '}')) {
                // Brackets of any kind are counted together and not matched; a surplus closing
                // bracket makes depth negative, where whitespace still splits.
                depth--;
            } else if (!quoted && depth <= 0 && Character.isWhitespace(c)) {
                if (word.length() > 0) {
                    words.add(word.toString());
                    word.setLength(0);
                }
                // Splitting whitespace is dropped, and runs of it give no empty words.
                continue;
            }
            word.append(c);
        }
        if (word.length() > 0) {
            words.add(word.toString());
        }
        return words;
    }
}
