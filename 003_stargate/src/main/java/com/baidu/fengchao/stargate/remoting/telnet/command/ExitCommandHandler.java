/*
 * Ends the session by closing the caller's connection and returns null, which the handler contract
 * treats as no reply.
 */
package com.baidu.fengchao.stargate.remoting.telnet.command;

import com.baidu.fengchao.stargate.remoting.telnet.CommandHandler;
import com.baidu.fengchao.stargate.remoting.telnet.Help;

import org.jboss.netty.channel.Channel;

@Help(parameter = "", description = "Exit the terminal.")
public class ExitCommandHandler implements CommandHandler {
    
    public String telnet(Channel channel, String... args) {
        channel.close();
        return null;
    }
    
}
