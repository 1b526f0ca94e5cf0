/*
 * Narrows a list of requestors for one request and client URI; as a Comparable, routers can be put
 * in order.
 */
package com.baidu.fengchao.stargate.cluster;

import com.baidu.fengchao.stargate.common.Request;
import com.baidu.fengchao.stargate.common.Requestor;
import com.baidu.fengchao.stargate.common.URI;

import java.util.List;

/**
 * 路由：按规则从Requestor列表中筛选出本次请求可用的部分
 */
public interface Router extends Comparable<Router> {

	URI getUri();

	<T> List<Requestor<T>> route(List<Requestor<T>> requestors, URI clientUri, Request request);
}
