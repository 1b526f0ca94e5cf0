/*
 * Base for load balancers: select returns null for a null or empty list, the only element for a
 * one-element list, and calls doSelect for two or more. Helpers read a per-method "weight" from
 * each requestor's URI, defaulting to 5, and the active count from RpcStatus, so subclasses can
 * pick by weight or by load.
 */
package com.baidu.fengchao.stargate.cluster.loadbalancer;

import com.baidu.fengchao.stargate.cluster.LoadBalancer;
import com.baidu.fengchao.stargate.common.Request;
import com.baidu.fengchao.stargate.common.Requestor;
import com.baidu.fengchao.stargate.remoting.RpcStatus;

import java.util.List;

/**
 * 抽象负载均衡接口实现 <br>
 * 
 */
public abstract class AbstractLoadBalancer implements LoadBalancer {

	public <T> Requestor<T> select(List<Requestor<T>> requestors, Request request) {
		if (requestors == null || requestors.size() == 0) {
			return null;
		}
		if (requestors.size() == 1) {
			return requestors.get(0);
		}
		return doSelect(requestors, request);
	}

	protected abstract <T> Requestor<T> doSelect(List<Requestor<T>> requestors, Request request);

	protected int getWeight(Requestor<?> requestor, Request request) {
		return requestor.getUri().getMethodParameter(request.getMethodName(), "weight", 5);
	}

	/**
	 * The requestor at point along the weights laid end to end (point modulo their sum); when every
	 * weight is 0, the one at point modulo the count. Weights below 0 count as 0.
	 */
	protected <T> Requestor<T> selectByWeight(List<Requestor<T>> requestors, Request request, int point) {
		int total = 0;
		int[] weights = new int[requestors.size()];
		for (int i = 0; i < weights.length; i++) {
			weights[i] = Math.max(getWeight(requestors.get(i), request), 0);
			total += weights[i];
		}
		if (total <= 0) {
			return requestors.get(point % requestors.size());
		}
		// Example: weights 5, 3, 2 give total 10; point 17 gives offset 7, minus 5 leaves 2, minus
		// 3 leaves -1, so index 1 is chosen.
		int offset = point % total;
		for (int i = 0; i < weights.length; i++) {
			offset -= weights[i];
			if (offset < 0) {
				return requestors.get(i);
			}
		}
		return requestors.get(0);
	}

	protected int getActive(Requestor<?> requestor, Request request) {
		return RpcStatus.getStatus(requestor.getUri(), request.getMethodName()).getActive();
	}

}
