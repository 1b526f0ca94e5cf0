/*
 * Implements a telnet command that lists, for every registry from AbstractRegistryFactory, the
 * service keys that lookupAll returns for the given username and password, and with -l the URIs
 * that lookup returns for each key. The arguments are parsed first into a detail flag, credentials
 * and an optional service filter. The registries are then walked in one pass that appends
 * everything to a single buffer, with CRLF line breaks between entries.
 */
package com.baidu.fengchao.stargate.registry.telnet.command;

import com.baidu.fengchao.stargate.common.URI;
import com.baidu.fengchao.stargate.registry.Registry;
import com.baidu.fengchao.stargate.registry.core.AbstractRegistryFactory;
import com.baidu.fengchao.stargate.remoting.telnet.CommandHandler;
import com.baidu.fengchao.stargate.remoting.telnet.Help;

import java.util.ArrayList;
import java.util.List;

import org.jboss.netty.channel.Channel;

@Help(parameter = "[-l] [-u username] [-p password] [serivce]", description = "List services on Registry.")
public class RegistryListCommandHandler implements CommandHandler {

    @Override
    public String telnet(Channel channel, String... args) {
        StringBuilder buf = new StringBuilder();
        String service = null;
        String username = null;
        String passwd = null;
        boolean detail = false;
        // Options may come in any order. A -u or -p given as the last argument leaves its value
        // null. Any other word becomes the filter, so when several are given the last one wins.
        for (int i = 0; i < args.length; i++) {
            if ("-l".equals(args[i])) {
                detail = true;
            } else if ("-u".equals(args[i])) {
                // consume the option value so it is not taken as the service filter
                username = i + 1 < args.length ? args[++i] : null;
            } else if ("-p".equals(args[i])) {
                passwd = i + 1 < args.length ? args[++i] : null;
            } else {
                service = args[i];
            }
        }
        boolean firstService = true;
        for (Registry registry : AbstractRegistryFactory.getRegistries()) {
            List<String> selectServiceKey = new ArrayList<String>();
            // With no filter, each registry gets a header line with its URI and all its keys are
            // listed. With a filter, the header is left out and only keys containing the filter as
            // a substring are kept, so filter "User" keeps "demo.UserService".
            if (service == null || service.length() == 0) {
                // a registry after another's services starts on a line of its own
                if (!firstService) {
                    buf.append("\r\n");
                }
                buf.append(registry.getUri().toString());
                buf.append("\r\n");
                // Reset after the header so the next key adds no line break of its own, since the
                // header already ends in CRLF.
                firstService = true;
                selectServiceKey.addAll(registry.lookupAll(username, passwd));
            } else {
                for (String serviceKey : registry.lookupAll(username, passwd)) {
                    if (serviceKey.contains(service)) {
                        selectServiceKey.add(serviceKey);
                    }
                }
            }
            // Each key after the first is preceded by CRLF, so the output ends without a trailing
            // line break.
            for (String serviceKey : selectServiceKey) {
                if (firstService) {
                    firstService = false;
                } else {
                    buf.append("\r\n");
                }
                buf.append(serviceKey);
                int servicesKeyLen = serviceKey.length();
                if (detail) {
                    boolean firstUri = true;

                    for (URI uri : registry.lookup(serviceKey, username, passwd)) {
                        if (firstUri) {
                            buf.append(" -> ");
                            firstUri = false;
                        } else {
                            buf.append("\r\n");
                            // Later URIs start new lines padded with one space per key character
                            // so the arrows line up: key "a.B" with URIs u1 and u2 gives "a.B ->
                            // u1", then three spaces followed by " -> u2".
                            for (int k = 0; k < servicesKeyLen; k++)
                                buf.append(" ");
                            buf.append(" -> ");
                        }
                        buf.append(uri.toString());
                    }
                }
            }
        }
        return buf.toString();
    }
}
