/*
 * Creates Netty-based servers and clients for a URI: bind only constructs a NettyServer, while
 * connect opens the connection before returning the client.
 */
package com.baidu.fengchao.stargate.remoting.core;

import com.baidu.fengchao.stargate.common.URI;
import com.baidu.fengchao.stargate.remoting.Client;
import com.baidu.fengchao.stargate.remoting.Remoting;
import com.baidu.fengchao.stargate.remoting.Server;
import com.baidu.fengchao.stargate.remoting.client.NettyClient;
import com.baidu.fengchao.stargate.remoting.exceptions.RpcException;
import com.baidu.fengchao.stargate.remoting.server.NettyServer;

/**
 * 使用NettyServer和NettyClient构建NettyRemoting
 */
public class NettyRemoting implements Remoting {
	
    @Override
    public Server bind(URI uri) {
        return new NettyServer(uri);
    }

    @Override
    public Client connect(URI uri) throws RpcException {
    	Client client = new NettyClient();
        // If connecting fails with an RpcException, the exception propagates and no client is
        // returned.
        client.connect(uri);
		return client;
    }
}
