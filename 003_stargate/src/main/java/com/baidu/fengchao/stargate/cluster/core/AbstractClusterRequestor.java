/*
 * Base for cluster requestors that put one Requestor in front of a Directory. request lists the
 * routed requestors, picks the load balancer named by the method's loadbalance parameter and hands
 * both to the subclass's doRequest. It wraps the callback so the per-request LocalContext is
 * removed on the final result or error. Subclasses use checkRequestors and select to pick a node,
 * and destroy marks this requestor and destroys its directory.
 */
package com.baidu.fengchao.stargate.cluster.core;

import com.baidu.fengchao.stargate.cluster.Directory;
import com.baidu.fengchao.stargate.cluster.LoadBalancer;
import com.baidu.fengchao.stargate.common.Callback;
import com.baidu.fengchao.stargate.common.Request;
import com.baidu.fengchao.stargate.common.Requestor;
import com.baidu.fengchao.stargate.common.Response;
import com.baidu.fengchao.stargate.common.URI;
import com.baidu.fengchao.stargate.common.exceptions.StarException;
import com.baidu.fengchao.stargate.common.ext.ExtensionLocator;
import com.baidu.fengchao.stargate.common.utils.Assert;
import com.baidu.fengchao.stargate.remoting.LocalContext;
import com.baidu.fengchao.stargate.remoting.exceptions.RpcConnectionException;

import java.util.ArrayList;
import java.util.List;

/**
 * 集群请求方的公共部分：列出目录、选择负载均衡、挑选节点 <br>
 * 
 * @param <T> 请求的远程服务类名
 */
public abstract class AbstractClusterRequestor<T> implements Requestor<T> {

	/**
	 * Extension name of the load balancer used when the method sets no loadbalance parameter.
	 */
	private static final String DEFAULT_LOADBALANCE = "random";

	private final Directory<T> directory;

	/**
	 * Volatile so a destroy on one thread stops requests that start afterwards on other threads.
	 */
	protected volatile boolean destroyed = false;

	public AbstractClusterRequestor(Directory<T> directory) {
		Assert.notNull(directory, "directory is null");
		this.directory = directory;
	}

	public Class<T> getInterface() {
		return directory.getInterface();
	}

	public URI getUri() {
		return directory.getUri();
	}

	public boolean isAvailable() {
		// False once destroyed, even if the directory still has providers.
		return !destroyed && directory.isAvailable();
	}

	public void request(Request request, final Callback<Response> callback) throws StarException {
		if (destroyed) {
			throw new StarException("Cluster requestor already destroyed. uri: " + getUri());
		}
		final String id = request.getId();
		// The caller's RpcContext is kept under the request id, so the threads that send retries
		// or deliver the response can restore it; it is dropped once the final outcome is known.
		LocalContext.getContext(id).saveRpcContext();
		Callback<Response> finalCallback = new Callback<Response>() {
			public void handleResult(Response msg) {
				LocalContext.removeContext(id);
				callback.handleResult(msg);
			}

			public void handleError(Throwable e) {
				LocalContext.removeContext(id);
				callback.handleError(e);
			}
		};
		try {
			List<Requestor<T>> requestors = directory.list(request);
			// The balancer is chosen per method and looked up from the URI's loadbalance method
			// parameter on each call.
			String name = getUri().getMethodParameter(request.getMethodName(), "loadbalance", DEFAULT_LOADBALANCE);
			LoadBalancer loadbalance = ExtensionLocator.getInstance(LoadBalancer.class).getExtension(name);
			// After this the context is removed only when finalCallback is invoked or doRequest
			// throws.
			doRequest(request, requestors, loadbalance, finalCallback);
		} catch (Throwable t) {
			// 同步抛出的异常直接交给调用方
			LocalContext.removeContext(id);
			// The callback is not called on this path, so the context is cleaned up before the
			// rethrow.
			throw t;
		}
	}

	/**
	 * 检查是否有可调用的节点，没有时抛出异常
	 */
	protected void checkRequestors(List<Requestor<T>> requestors, Request request) throws StarException {
		// Null and empty lists both mean no provider, reported as a connection error naming the
		// method and service.
		if (requestors == null || requestors.size() == 0) {
			throw new RpcConnectionException("No provider available for method " + request.getMethodName()
					+ " of service " + getUri().getServiceKey() + ", uri: " + getUri());
		}
	}

	/**
	 * 挑选一个节点：优先选可用且未调用过的节点，其次可用的节点，都没有时在全部节点中选择
	 * 
	 * @param loadbalance 负载均衡策略
	 * @param request 请求
	 * @param all 全部节点
	 * @param tried 已经调用过的节点，可为null
	 * @return 选出的节点，all为空时返回null
	 */
	protected Requestor<T> select(LoadBalancer loadbalance, Request request, List<Requestor<T>> all,
			List<Requestor<T>> tried) {
		if (all == null || all.size() == 0) {
			return null;
		}
		List<Requestor<T>> available = new ArrayList<Requestor<T>>();
		List<Requestor<T>> untried = new ArrayList<Requestor<T>>();
		// Unavailable requestors are left out of both lists; tried is checked with contains, so it
		// relies on the requestors' equals.
		for (Requestor<T> requestor : all) {
			if (requestor.isAvailable()) {
				available.add(requestor);
				if (tried == null || !tried.contains(requestor)) {
					untried.add(requestor);
				}
			}
		}
		// Example: all [A, B, C] with A unavailable and tried [B] gives available [B, C] and
		// untried [C], so C is the only candidate; with tried [B, C] the candidates fall back to
		// [B, C], and with none available to all three.
		List<Requestor<T>> candidates = untried.size() > 0 ? untried : available.size() > 0 ? available : all;
		Requestor<T> requestor = loadbalance.select(candidates, request);
		// If the balancer returns null, the first candidate is used, so a non-empty all never
		// yields null.
		return requestor == null ? candidates.get(0) : requestor;
	}

	public void destroy() {
		// The flag is set before the directory is destroyed, so requests arriving during
		// destruction are already rejected.
		destroyed = true;
		directory.destroy();
	}

	/**
	 * Receives the unfiltered listing, which may be null or empty, and the wrapped callback.
	 */
	protected abstract void doRequest(Request request, List<Requestor<T>> requestors, LoadBalancer loadbalance,
			Callback<Response> callback) throws StarException;
}
