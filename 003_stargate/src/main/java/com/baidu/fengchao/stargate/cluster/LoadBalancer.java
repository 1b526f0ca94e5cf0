package com.baidu.fengchao.stargate.cluster;

import com.baidu.fengchao.stargate.common.Request;
import com.baidu.fengchao.stargate.common.Requestor;

import java.util.List;

/**
 * 负载均衡：从候选Requestor中选出一个发送请求
 */
public interface LoadBalancer {

	<T> Requestor<T> select(List<Requestor<T>> requestors, Request request);
}
