package com.baidu.fengchao.stargate.remoting.telnet;

import org.jboss.netty.channel.Channel;

/**
 * command handler
 * 
 * 
 */

public interface CommandHandler {
    
    /**
     * Process command
     * 
     * @param args
     *            arguments
     * @return null if there is no response.
     */
    String telnet(Channel channel, String... args);
    
}
