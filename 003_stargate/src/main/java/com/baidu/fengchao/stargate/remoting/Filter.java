/*
 * Declares a request interceptor that receives the Requestor, the Request and the Response
 * Callback; because it is itself a Callback of Response, it can also receive results.
 */
package com.baidu.fengchao.stargate.remoting;

import com.baidu.fengchao.stargate.common.Callback;
import com.baidu.fengchao.stargate.common.Request;
import com.baidu.fengchao.stargate.common.Requestor;
import com.baidu.fengchao.stargate.common.Response;
import com.baidu.fengchao.stargate.remoting.exceptions.RpcException;

public interface Filter extends Callback<Response> {
	/**
	 * 请求过滤器
	 * 
	 * @param requestor
	 * @param request
	 * @param callback
	 */
    void request(Requestor<?> requestor, Request request, Callback<Response> callback)
            throws RpcException;
}
