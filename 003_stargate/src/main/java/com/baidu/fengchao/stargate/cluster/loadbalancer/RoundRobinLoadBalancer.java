/*
 * Keeps one counter per service and method and passes its next value to the weighted selection, so
 * each call of the same method gets the following sequence number.
 */
package com.baidu.fengchao.stargate.cluster.loadbalancer;

import com.baidu.fengchao.stargate.common.Request;
import com.baidu.fengchao.stargate.common.Requestor;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 按权重轮询：每轮中每个节点被选中的次数等于它的权重 <br>
 * 
 */
public class RoundRobinLoadBalancer extends AbstractLoadBalancer {

	/** 服务方法 -> 调用序号 */
	private final ConcurrentMap<String, AtomicInteger> sequences = new ConcurrentHashMap<String, AtomicInteger>();

	@Override
	protected <T> Requestor<T> doSelect(List<Requestor<T>> requestors, Request request) {
		// The key uses the first requestor's service key, so the list is taken to hold a single
		// service.
		String key = requestors.get(0).getUri().getServiceKey() + "." + request.getMethodName();
		AtomicInteger sequence = sequences.get(key);
		// Two threads may race here; putIfAbsent keeps one counter, and both threads re-read that
		// one.
		if (sequence == null) {
			sequences.putIfAbsent(key, new AtomicInteger());
			sequence = sequences.get(key);
		}
		// The mask clears the sign bit after overflow: once the counter passes MAX_VALUE it
		// becomes MIN_VALUE, which masks to 0, so the value stays non-negative.
		int current = sequence.getAndIncrement() & Integer.MAX_VALUE;
		return selectByWeight(requestors, request, current);
	}
}
