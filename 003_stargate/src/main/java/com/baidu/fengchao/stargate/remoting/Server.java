/*
 * Declares a listening server: its port, the start, close and join lifecycle calls, registering
 * and removing Requestor-backed services, and adopting Netty channels.
 */
package com.baidu.fengchao.stargate.remoting;

import com.baidu.fengchao.stargate.common.Requestor;

import org.jboss.netty.channel.Channel;

/**
 * 服务器端连接接口
 */
public interface Server {

    public int getPort();

    void start();

    void close();

    void join() throws InterruptedException;

    void registerService(Requestor<?> requestor);

    void unregisterService(Requestor<?> requestor);

    void addChannel(Channel channel);

}
