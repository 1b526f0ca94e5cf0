/*
 * Answers the clear command with a run of blank lines that scrolls old output off the terminal.
 */
package com.baidu.fengchao.stargate.remoting.telnet.command;

import com.baidu.fengchao.stargate.common.utils.StringUtils;
import com.baidu.fengchao.stargate.remoting.telnet.CommandHandler;
import com.baidu.fengchao.stargate.remoting.telnet.Help;

import org.jboss.netty.channel.Channel;

@Help(parameter = "[lines]", description = "Clear the screen.")
public class ClearCommandHandler implements CommandHandler {
    
    public String telnet(Channel channel, String... args) {
        // Defaults to 100 lines. "clear 3" returns three CRLF pairs, and a count of zero or less
        // returns an empty string.
        int lines = 100;
        if (args.length > 0) {
            if (!StringUtils.isInteger(args[0])) {
                return "Illegal lines " + args[0] + ", must be integer.";
            }
            lines = Integer.parseInt(args[0]);
        }
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < lines; i++) {
            buf.append("\r\n");
        }
        return buf.toString();
    }
    
}
