package com.baidu.fengchao.stargate.cluster.loadbalancer;

import com.baidu.fengchao.stargate.common.Request;
import com.baidu.fengchao.stargate.common.Requestor;

import java.util.List;
import java.util.Random;

/**
 * 按权重随机，默认的负载均衡方式 <br>
 * 
 */
public class RandomLoadBalancer extends AbstractLoadBalancer {

	private final Random random = new Random();

	@Override
	protected <T> Requestor<T> doSelect(List<Requestor<T>> requestors, Request request) {
		int total = 0;
		int[] weights = new int[requestors.size()];
		for (int i = 0; i < weights.length; i++) {
			weights[i] = Math.max(getWeight(requestors.get(i), request), 0);
			total += weights[i];
		}
		// 权重都为0时等概率随机
		if (total <= 0) {
			return requestors.get(random.nextInt(requestors.size()));
		}
		int offset = random.nextInt(total);
		for (int i = 0; i < weights.length; i++) {
			offset -= weights[i];
			if (offset < 0) {
				return requestors.get(i);
			}
		}
		return requestors.get(0);
	}
}
