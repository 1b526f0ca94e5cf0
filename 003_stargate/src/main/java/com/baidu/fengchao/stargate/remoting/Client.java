/*
 * Declares a connection to one remote address: connect binds it to a URI, transceive sends a
 * Request and delivers the Response to a Callback, and close and isClosed end the connection and
 * report its state.
 */
package com.baidu.fengchao.stargate.remoting;

import com.baidu.fengchao.stargate.common.Callback;
import com.baidu.fengchao.stargate.common.Request;
import com.baidu.fengchao.stargate.common.Response;
import com.baidu.fengchao.stargate.common.URI;
import com.baidu.fengchao.stargate.remoting.exceptions.RpcException;

import java.io.IOException;

/**
 * 连接接口
 */
public interface Client {

    /**
     * 连接到uri指定的远程地址
     * 
     * @param uri
     */
    void connect(URI uri) throws RpcException;

    void close() throws IOException;

    URI getUri();

    void transceive(Request request, Callback<Response> callback) throws RpcException;

    boolean isClosed();

}
