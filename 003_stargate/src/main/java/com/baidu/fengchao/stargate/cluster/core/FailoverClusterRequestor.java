/*
 * Sends each request to one node picked by the load balancer and, when the response carries an
 * RpcSystemException or the send throws one, picks another node and queues it; a shared timer then
 * resends queued requests at a fixed delay. Per-request state lives in maps keyed by request id:
 * retry budget, the request, nodes already tried, the wrapping callback and the node waiting to be
 * retried. doRequest fills these before the first send, because the callback and the timer task
 * read them. Success, other exceptions, handleError or a used-up budget clear the request's
 * entries and hand the result to the caller's callback.
 */
package com.baidu.fengchao.stargate.cluster.core;

import com.baidu.fengchao.stargate.cluster.Directory;
import com.baidu.fengchao.stargate.cluster.LoadBalancer;
import com.baidu.fengchao.stargate.common.Callback;
import com.baidu.fengchao.stargate.common.Request;
import com.baidu.fengchao.stargate.common.Requestor;
import com.baidu.fengchao.stargate.common.Response;
import com.baidu.fengchao.stargate.common.exceptions.StarException;
import com.baidu.fengchao.stargate.common.utils.CustomizableThreadFactory;
import com.baidu.fengchao.stargate.remoting.LocalContext;
import com.baidu.fengchao.stargate.remoting.core.RpcResponse;
import com.baidu.fengchao.stargate.remoting.exceptions.RpcSystemException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 失败转移处理策略 <br>
 * 
 * @param <T> 请求的远程服务类名
 */
public class FailoverClusterRequestor<T> extends AbstractClusterRequestor<T> {
	private static final Logger LOG = LoggerFactory.getLogger(FailoverClusterRequestor.class);

	/**
	 * Runs the single periodic retry task that addFailed creates on first failover; destroy shuts
	 * it down.
	 */
	private final ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(2,
			new CustomizableThreadFactory("FailoverClusterTimer", true));

	/**
	 * These maps are keyed by request id. Each entry lives from doRequest until clearMap runs on
	 * success, a non-RPC exception, an exhausted retry budget, or an error passed to handleError.
	 */
	private final ConcurrentMap<String, Requestor<T>> failed = new ConcurrentHashMap<String, Requestor<T>>();

	private final ConcurrentMap<String, AtomicInteger> retries = new ConcurrentHashMap<String, AtomicInteger>();

	private final ConcurrentMap<String, Request> requestMap = new ConcurrentHashMap<String, Request>();

	private final ConcurrentMap<String, List<Requestor<T>>> requestedMap = new ConcurrentHashMap<String, List<Requestor<T>>>();

	private final ConcurrentMap<String, Callback<Response>> callbackMap = new ConcurrentHashMap<String, Callback<Response>>();

	/**
	 * Set once, under the outer instance's lock; volatile so the unlocked first check in addFailed
	 * sees a task already scheduled.
	 */
	private volatile ScheduledFuture<?> retryFuture;

	public FailoverClusterRequestor(Directory<T> directory) {
		super(directory);
	}

	public void destroy() {
		scheduledExecutorService.shutdown();
		super.destroy();
	}

	@Override
	protected void doRequest(Request request, List<Requestor<T>> requestors, LoadBalancer loadbalance,
			Callback<Response> callback) throws StarException {
		checkRequestors(requestors, request);
		// 第一次调用失败，最大允许重试次数
		int retryTimes = getUri().getMethodParameter(request.getMethodName(), "retries", 3);
		// Zero or negative becomes 1, which means one send and no retry, since the first failover
		// decrements straight to 0.
		if (retryTimes <= 0) {
			retryTimes = 1;
		}
		// putIfAbsent leaves an existing counter for the same id untouched.
		retries.putIfAbsent(request.getId(), new AtomicInteger(retryTimes));
		requestMap.put(request.getId(), request);
		// 已经调用过的集群节点
		List<Requestor<T>> selected = new CopyOnWriteArrayList<Requestor<T>>();
		// 负载均衡选择出一个系统
		Requestor<T> requestor = select(loadbalance, request, requestors, selected);
		// The first node goes into the tried list so that the failover select receives it among
		// the nodes already used.
		selected.add(requestor);
		requestedMap.put(request.getId(), selected);
		// 重试请求时间间隔
		long retryFailedPerid = getUri().getMethodParameter(request.getMethodName(), "retries.period", 5000L);
		// 进行请求
		Callback<Response> failovercallback = new FailoverClusterCallback(request, requestors, loadbalance, callback,
				retryFailedPerid);
		// Registered before sending because a send that fails at once calls back straight away,
		// and retryFailed finds the callback by id.
		callbackMap.put(request.getId(), failovercallback);
		send(requestor, request, failovercallback);
	}

	/**
	 * A system exception thrown at once by the send (e.g. the connection cannot be made) is failed
	 * over like one that comes back through the callback.
	 */
	private void send(Requestor<T> requestor, Request request, Callback<Response> callback) {
		try {
			requestor.request(request, callback);
		} catch (RpcSystemException e) {
			// Wrapping the exception in a response routes it through handleResult's failover
			// branch.
			callback.handleResult(new RpcResponse(request.getId(), null, e));
		}
	}

	class FailoverClusterCallback implements Callback<Response> {
		private final Request request;
		private final List<Requestor<T>> requestors;
		private final LoadBalancer loadbalance;
		private final Callback<Response> chainedCallback;
		private final long retryFailedPerid;

		public FailoverClusterCallback(Request request, List<Requestor<T>> requestors, LoadBalancer loadbalance,
				Callback<Response> callback, long retryFailedPerid) {
			this.request = request;
			this.chainedCallback = callback;
			this.retryFailedPerid = retryFailedPerid;
			this.requestors = requestors;
			this.loadbalance = loadbalance;
		}

		/**
		 * 添加失败调用任务
		 * 
		 * @param request
		 * @param requestor
		 * @return
		 */
		private boolean addFailed(Request request, Requestor<T> requestor) {
			// 启动定时任务
			if (retryFuture == null) {
				// Double-checked so that concurrent first failures schedule only one task.
				synchronized (FailoverClusterRequestor.this) {
					if (retryFuture == null) {
						retryFuture = scheduledExecutorService.scheduleWithFixedDelay(new Runnable() {
							public void run() {
								try {
									retryFailed();
								} catch (RuntimeException t) {
									LOG.error("Unexpected error occur at collect statistic", t);
								}
							}
						}, retryFailedPerid, retryFailedPerid, TimeUnit.MILLISECONDS);
					}
				}
			}
			// Example: budget 2 decrements to 1, which is above 0, so the node is queued; the next
			// failure reaches 0 and returns false.
			AtomicInteger couter = retries.get(request.getId());
			// 返回不为0，还可以重试
			if (couter.decrementAndGet() > 0) {
				failed.put(request.getId(), requestor);
				return true;
			}
			return false;
		}

		/**
		 * 对失败的请求进行重试
		 */
		private void retryFailed() {
			if (failed.size() == 0) {
				return;
			}
			// 遍历失败请求的临时副本
			for (Map.Entry<String, Requestor<T>> entry : new HashMap<String, Requestor<T>>(failed).entrySet()) {
				Request request = requestMap.get(entry.getKey());
				Requestor<T> requestor = entry.getValue();
				LocalContext.getContext(request.getId()).retoreRpcContext();
				LocalContext.removeContext(request.getId());
				// Recording the node as tried means the next failover's select receives it among
				// used nodes.
				requestedMap.get(request.getId()).add(requestor);
				// Removed before sending so that an immediate failure can queue the id again.
				failed.remove(request.getId());
				send(requestor, request, callbackMap.get(request.getId()));
			}
		}

		public void handleResult(Response result) {
			// Only RpcSystemException leads to failover; application errors reach the caller at
			// once.
			if (result.hasException() && result.getException() instanceof RpcSystemException) {
				LOG.error("Failover to invoke " + request + ". Tried No." + retries.get(request.getId()).get()
						+ " . Ignored exception: " + result.getException().getMessage() + ", ", result.getException());
				// 重新挑选一个可用节点，如果没有可用下一个节点，下面方法可能会抛出异常
				Requestor<T> requestor = select(loadbalance, request, requestors, requestedMap.get(request.getId()));
				if (!addFailed(request, requestor)) {
					// 超过最大重试次数就全局失败
					clearMap(request.getId());
					chainedCallback.handleResult(result);
				}
			} else {
				// 执行成功或者非网络失败异常就直接回调
				clearMap(request.getId());
				chainedCallback.handleResult(result);
			}
		}

		private void clearMap(String key) {
			retries.remove(key);
			requestMap.remove(key);
			requestedMap.remove(key);
			callbackMap.remove(key);
		}

		/**
		 * Errors skip failover entirely.
		 */
		public void handleError(Throwable error) {
			clearMap(request.getId());
			chainedCallback.handleError(error);
		}
	}
}
