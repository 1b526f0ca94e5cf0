/*
 * Draws a random value for each request and lets the shared weighted selection turn it into a
 * requestor.
 */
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
		// nextInt(Integer.MAX_VALUE) yields a value from 0 to MAX_VALUE - 1, never negative.
		return selectByWeight(requestors, request, random.nextInt(Integer.MAX_VALUE));
	}
}
