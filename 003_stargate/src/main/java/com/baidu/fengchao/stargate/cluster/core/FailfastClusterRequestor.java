/*
 * Sends a request once to a single provider chosen by the load balancer; any error goes straight
 * to the callback or the caller.
 */
package com.baidu.fengchao.stargate.cluster.core;

import com.baidu.fengchao.stargate.cluster.Directory;
import com.baidu.fengchao.stargate.cluster.LoadBalancer;
import com.baidu.fengchao.stargate.common.Callback;
import com.baidu.fengchao.stargate.common.Request;
import com.baidu.fengchao.stargate.common.Requestor;
import com.baidu.fengchao.stargate.common.Response;
import com.baidu.fengchao.stargate.common.exceptions.StarException;

import java.util.List;

/**
 * 快速失败处理策略：只调用一次，失败直接交给调用方 <br>
 * 
 * @param <T> 请求的远程服务类名
 */
public class FailfastClusterRequestor<T> extends AbstractClusterRequestor<T> {

	public FailfastClusterRequestor(Directory<T> directory) {
		super(directory);
	}

	@Override
	protected void doRequest(Request request, List<Requestor<T>> requestors, LoadBalancer loadbalance,
			Callback<Response> callback) throws StarException {
		// Checked first because select returns null for an empty list.
		checkRequestors(requestors, request);
		// A single attempt has no tried list, so any available provider may be picked.
		Requestor<T> requestor = select(loadbalance, request, requestors, null);
		requestor.request(request, callback);
	}
}
