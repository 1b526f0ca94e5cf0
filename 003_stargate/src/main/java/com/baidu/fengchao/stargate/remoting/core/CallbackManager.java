/*
 * Keeps every pending client callback in a static two-level map, keyed first by the URI's identity
 * string and then by request id, so a response or failure can find the callback waiting for it.
 * Callers register with putCallback before a reply can arrive, then look up or drop entries with
 * getCallback and removeCallback. A scheduled thread runs RpcTimeoutScaner every 500 ms to
 * complete and drop expired entries. handleExtraError fails all pending entries for one URI at
 * once, and a shutdown hook stops the scanner thread.
 */
package com.baidu.fengchao.stargate.remoting.core;

import com.baidu.fengchao.stargate.common.Callback;
import com.baidu.fengchao.stargate.common.Request;
import com.baidu.fengchao.stargate.common.Response;
import com.baidu.fengchao.stargate.common.URI;
import com.baidu.fengchao.stargate.common.utils.CustomizableThreadFactory;
import com.baidu.fengchao.stargate.remoting.LocalContext;
import com.baidu.fengchao.stargate.remoting.exceptions.RpcTimeoutException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.jboss.netty.util.internal.ConcurrentWeakKeyHashMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 回调缓存管理，管理一个客户端发出去的请求所对应的Callback对象 为了管理方便，所有回调集中管理，搜寻速度快 为了防止内存泄漏问题，采用{@link ConcurrentWeakKeyHashMap}
 *
 */
public class CallbackManager {
    private static final Logger LOG = LoggerFactory.getLogger(CallbackManager.class);
    /** URI:请求Id:Callback 客户端请求方的接口和请求id来唯一定义一个回调 */
    private static ConcurrentMap<String, ConcurrentMap<String, CallbackWrapper>> CLIENT_CALLBACK_MAP = new
            ConcurrentWeakKeyHashMap<String, ConcurrentMap<String, CallbackWrapper>>();

    /**
     * Single-threaded scheduler that runs RpcTimeoutScaner; it is created and started when the
     * class loads.
     */
    private static ScheduledExecutorService scheduledExecutorService;

    static {
        scheduledExecutorService = Executors.newScheduledThreadPool(1, //
                new CustomizableThreadFactory("RpcTimeoutScanerTimer", true));

        // Zero initial delay, then a fixed 500 ms gap between the end of one scan and the start of
        // the next, so a timeout can fire up to about half a second past its deadline.
        scheduledExecutorService.scheduleWithFixedDelay(new RpcTimeoutScaner(), 0, //
                500, TimeUnit.MILLISECONDS);

        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                scheduledExecutorService.shutdown();
            }
        });
    }

    /**
     * 获取回调对象
     *
     * @param uri
     * @param id
     * @return
     */
    public static Callback<Response> getCallback(URI uri, String id) {
        ConcurrentMap<String, CallbackWrapper> callbackmap = getCallbackMap(uri);

        CallbackWrapper callbackWrapper = callbackmap.get(id);
        // A missing id gives null; the entry is not removed here, and removeCallback or the
        // timeout scanner drops it.
        return callbackWrapper == null ? null : callbackWrapper.getCallback();
    }

    /**
     * 放置回调对象，已存在相同请求id的回调时不覆盖
     *
     * @param uri
     * @param request
     * @param callback
     */
    public static void putCallback(URI uri, Request request, Callback<Response> callback) {
        ConcurrentMap<String, CallbackWrapper> callbackmap = getCallbackMap(uri);
        // putIfAbsent keeps the first wrapper for a repeated request id, along with its original
        // start time and timeout.
        callbackmap.putIfAbsent(request.getId(), buildWrapper(uri, request, callback));
    }

    /**
     * 移除某个回调
     *
     * @param uri
     * @param id
     */
    public static void removeCallback(URI uri, String id) {
        ConcurrentMap<String, CallbackWrapper> callbackmap = getCallbackMap(uri);
        // Removing an unknown id does nothing, though getCallbackMap still creates an empty map
        // for a URI it has not seen before.
        callbackmap.remove(id);
    }

    /**
     * 根据客户端标识清除缓存
     *
     * @param uri
     */
    public static void clearCallbackMap(URI uri) {
        ConcurrentMap<String, CallbackWrapper> callbackmap = getCallbackMap(uri);
        callbackmap.clear();
    }

    /**
     * <b>双重锁定获取客户端缓存</b>
     *
     * @param uri
     * @return
     */
    public static ConcurrentMap<String, CallbackWrapper> getCallbackMap(URI uri) {
        String clientKey = uri.toIdentityString();
        // Fast path without the lock; the lock is taken only when no map exists yet for this
        // client key, and putIfAbsent returns any map stored first, so callers racing on a new key
        // share one inner map.
        ConcurrentMap<String, CallbackWrapper> callbackmap = CLIENT_CALLBACK_MAP.get(clientKey);
        if (callbackmap == null) {
            synchronized (CallbackManager.class) {
                callbackmap = CLIENT_CALLBACK_MAP.get(clientKey);
                if (callbackmap == null) {
                    ConcurrentMap<String, CallbackWrapper> newMap = new ConcurrentWeakKeyHashMap<String,
                            CallbackWrapper>();
                    callbackmap = CLIENT_CALLBACK_MAP.putIfAbsent(clientKey, newMap);
                    if (callbackmap == null) {
                        callbackmap = newMap;
                    }
                }
            }
        }
        return callbackmap;
    }

    /**
     * 处理额外的异常，以异常response通知该客户端所有未完成的回调
     *
     * @param uri
     * @param e
     */
    public static void handleExtraError(URI uri, Throwable e) {
        ConcurrentMap<String, CallbackWrapper> callbackmap = getCallbackMap(uri);
        // 遍历所有的callback, 分别构造异常response, 调用其callback的handleResult()方法返回异常response
        for (String key : callbackmap.keySet()) {
            // 这时LocalContext需要回滚到调用时的状态
            LocalContext.getContext(key).retoreRpcContext();
            // A callback that throws is only logged, so the remaining callbacks of this client
            // still get their error response.
            try {
                callbackmap.get(key).getCallback().handleResult(new RpcResponse(key, null, e));
            } catch (Throwable th) {
                LOG.warn("handleResult ExtraError", th);
            }
        }
        // Entries are cleared only after every key has been notified.
        callbackmap.clear();

    }
    
    /**
     * 构建回调wrapper
     * 
     * @param uri
     * @param request
     * @param callback
     * @return
     */
    private static CallbackWrapper buildWrapper(URI uri, Request request, Callback<Response> callback) {
    	// The timeout is the per-method call.timeout from the URI, defaulting to 300000 ms (five
    	// minutes); the start time is taken here, when the callback is registered.
    	return new CallbackWrapper(request.getId(), uri, System.currentTimeMillis(), //
                uri.getMethodParameter(request.getMethodName(), "call.timeout", 300000L), //
                callback);
    }

    /**
     * 超时处理定时器，负责告诉客户端发起的超时异常
     *
     */
    private static class RpcTimeoutScaner implements Runnable {

        public void run() {
            try {
                // Catching Throwable around the whole scan matters, because an exception escaping
                // run would stop a fixed-delay task from ever being scheduled again.
                for (ConcurrentMap<String, CallbackWrapper> map : CLIENT_CALLBACK_MAP.values()) {
                    //拷贝一份，防止定时器对map修改导致不必要的异常
                    List<CallbackWrapper> list = new ArrayList<CallbackWrapper>(map.values());
                    for (CallbackWrapper wrapper : list) {
                        // An entry expires when more than timeout ms have passed: with start 1000
                        // and timeout 300000, a scan at 301000 keeps the entry and one at 301001
                        // fires it.
                        if (System.currentTimeMillis() - wrapper.getStarttime() > wrapper.getTimeout()) {
                            RpcTimeoutException timeoutException = new RpcTimeoutException("request time out. provider uri=" +  wrapper.getRequestorUri());
                            Response timeoutResponse = new RpcResponse(wrapper.getId(), null, timeoutException);
                            // The caller's context is restored before the callback runs, and the
                            // entry is removed after the callback, even when it throws.
                            LocalContext.getContext(wrapper.getId()).retoreRpcContext();
                            try {
                                wrapper.getCallback().handleResult(timeoutResponse);
                            } finally {
                                CallbackManager.removeCallback(wrapper.getRequestorUri(), wrapper.getId());
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                LOG.warn("Exception when scan the timeout request.", e);
            }
        }

    }
}
