/*
 * Keeps only the requestors that share the lowest active count and lets a RandomLoadBalancer pick
 * among them by weight.
 */
package com.baidu.fengchao.stargate.cluster.loadbalancer;

import com.baidu.fengchao.stargate.common.Request;
import com.baidu.fengchao.stargate.common.Requestor;

import java.util.ArrayList;
import java.util.List;

/**
 * 最少活跃调用数优先，活跃数相同的节点之间按权重随机 <br>
 * 
 */
public class LeastActiveLoadBalancer extends AbstractLoadBalancer {

	private final RandomLoadBalancer random = new RandomLoadBalancer();

	@Override
	protected <T> Requestor<T> doSelect(List<Requestor<T>> requestors, Request request) {
		int leastActive = Integer.MAX_VALUE;
		List<Requestor<T>> least = new ArrayList<Requestor<T>>();
		for (Requestor<T> requestor : requestors) {
			int active = getActive(requestor, request);
			// Example: active counts 3, 1, 1, 2 clear the list at the first 1 and end with the two
			// requestors that hold 1.
			if (active < leastActive) {
				leastActive = active;
				least.clear();
			}
			if (active == leastActive) {
				least.add(requestor);
			}
		}
		return random.select(least, request);
	}
}
