package com.baidu.fengchao.stargate.remoting;

import com.baidu.fengchao.stargate.common.URI;
import com.baidu.fengchao.stargate.remoting.exceptions.RpcException;

/**
 * 客户端连接的抽象工厂
 */
public interface Remoting {

    /**
     * 根据服务描述开启服务器
     * 
     * @param uri
     */
    Server bind(URI uri);

    /**
     * 根据服务端描述连接远程开始通信
     * 
     * @param uri
     */
    Client connect(URI uri) throws RpcException;
}
