package com.baidu.fengchao.stargate.common.utils;

import com.baidu.fengchao.stargate.common.exceptions.StarException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Local address and port helpers.
 */
public class NetUtils {

    private static final Logger LOG = LoggerFactory.getLogger(NetUtils.class);

    private static final String LOCALHOST_IP = "127.0.0.1";

    private static final Pattern LOOPBACK_IP = Pattern.compile("127(\\.\\d{1,3}){3}$");

    private static volatile String localHostIP;

    /**
     * The address of InetAddress.getLocalHost(), looked up once; 127.0.0.1 when the host name
     * cannot be resolved.
     */
    public static String getLocalHostIP() {
        if (localHostIP == null) {
            try {
                localHostIP = InetAddress.getLocalHost().getHostAddress();
            } catch (UnknownHostException e) {
                LOG.warn("Failed to get local host address, using " + LOCALHOST_IP, e);
                localHostIP = LOCALHOST_IP;
            }
        }
        return localHostIP;
    }

    /**
     * The first port from min to max (both included) that a server socket can bind on host (every
     * local address when host is null).
     *
     * @throws StarException when none is free
     */
    public static int getFreePort(String host, int min, int max) {
        for (int port = min; port <= max; port++) {
            ServerSocket socket = null;
            try {
                socket = new ServerSocket();
                socket.bind(host == null ? new InetSocketAddress(port) : new InetSocketAddress(host, port));
                return port;
            } catch (IOException e) {
                // taken, try the next one
            } finally {
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
        }
        throw new StarException("No free port between " + min + " and " + max);
    }

    /**
     * True for an empty host, localhost, 0.0.0.0 and 127.x.x.x: addresses a server should not bind
     * to alone.
     */
    public static boolean isInvalidLocalHost(String host) {
        return host == null || host.length() == 0 || host.equalsIgnoreCase("localhost") || host.equals("0.0.0.0")
                || LOOPBACK_IP.matcher(host).matches();
    }
}
