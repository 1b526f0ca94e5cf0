/*
 * Keeps a process-wide table of contexts keyed by id, each a thread-safe key/value store, so state
 * can cross threads between one rpc call and its response. saveRpcContext copies the current
 * thread's RpcContext values under a fixed key. retoreRpcContext replaces the current thread's
 * RpcContext with that copy, and NettyClientHandler calls it by response id before running the
 * callback.
 */
package com.baidu.fengchao.stargate.remoting;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * 按id共享的上下文，可在多个rpc请求之间传递信息，例如保存和恢复RpcContext
 */
public class LocalContext {

    private static final ConcurrentMap<String, LocalContext> FILTER_CONTEXTS = new ConcurrentHashMap<String, LocalContext>();
    private static final String RPC_CONTEXT_MAP_KEY = "rpcContextMap";

    /**
     * Get-or-create: putIfAbsent makes concurrent first calls with the same id all return the
     * single instance that won, and the losing new object is dropped. Entries stay until
     * removeContext is called.
     */
    public static LocalContext getContext(String id) {
        LocalContext context = FILTER_CONTEXTS.get(id);
        if (context == null) {
            LocalContext newContext = new LocalContext();
            context = FILTER_CONTEXTS.putIfAbsent(id, newContext);
            if (context == null) {
                context = newContext;
            }
        }
        return context;
    }

    /**
     * remove Context
     * 
     * @param id
     */
    public static void removeContext(String id) {
        FILTER_CONTEXTS.remove(id);
    }

    private final ConcurrentMap<String, Object> values = new ConcurrentHashMap<String, Object>();

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        return (T) values.get(key);
    }


    /**
     * @param key
     * @param value
     * @return context
     */
    public LocalContext set(String key, Object value) {
        // A null value removes the key, because ConcurrentHashMap does not accept null values.
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
        return this;
    }

    public void saveRpcContext() {
        // Copied into a new map, so later changes to this thread's RpcContext do not alter the
        // saved state.
        Map<String, Object> store = new HashMap<String, Object>();
        store.putAll(RpcContext.getContext().get());
        set(RPC_CONTEXT_MAP_KEY, store);
    }

    public void retoreRpcContext() {
        RpcContext.removeContext();
        Map<String, Object> contextMap = get(RPC_CONTEXT_MAP_KEY);
        // If nothing was saved, contextMap is null and RpcContext.set treats it as empty, so the
        // thread ends up with a fresh, empty context.
        RpcContext.getContext().set(contextMap);
    }
}
