/*
 * Source of the providers for one service interface: the cluster layer calls list for the routed
 * requestors of each request, and destroy to release the directory.
 */
package com.baidu.fengchao.stargate.cluster;

import com.baidu.fengchao.stargate.common.Request;
import com.baidu.fengchao.stargate.common.Requestor;
import com.baidu.fengchao.stargate.common.URI;
import com.baidu.fengchao.stargate.common.exceptions.StarException;

import java.util.List;

/**
 * 服务提供方目录：保存一个接口当前可调用的Requestor列表
 * 
 * @param <T> 请求的远程服务类名
 */
public interface Directory<T> {

	Class<T> getInterface();

	URI getUri();

	boolean isAvailable();

	/**
	 * 返回经过路由筛选后的Requestor列表
	 */
	List<Requestor<T>> list(Request request) throws StarException;

	void destroy();
}
