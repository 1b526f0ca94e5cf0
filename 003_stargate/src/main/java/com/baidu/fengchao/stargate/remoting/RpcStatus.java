/*
 * Tracks client calls per provider address plus service key, and per method under that key, with
 * two counters at each level. beginCount raises the in-flight count at both levels before a call;
 * endCount lowers it afterwards and then resets or raises the consecutive-failure count, so each
 * beginCount needs a matching endCount. getExpirableFailed reports failures only while the last
 * one is recent enough.
 */
package com.baidu.fengchao.stargate.remoting;

import com.baidu.fengchao.stargate.common.URI;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 客户端调用状态统计：按服务提供方(地址+服务)和方法记录正在进行的调用数和连续失败次数
 */
public class RpcStatus {

    private static final ConcurrentMap<String, RpcStatus> SERVICE_STATUS = new ConcurrentHashMap<String, RpcStatus>();

    private static final ConcurrentMap<String, RpcStatus> METHOD_STATUS = new ConcurrentHashMap<String, RpcStatus>();

    /** 正在进行的调用数 */
    private final AtomicInteger active = new AtomicInteger();

    /** 连续失败次数，成功一次即清零 */
    private final AtomicInteger failed = new AtomicInteger();

    /**
     * Stays 0 until the first failure; end writes it before incrementing failed.
     */
    private volatile long lastFailedTime;

    /** 失败状态的失效时间(毫秒)，取自status.expire.time */
    private final long expireTime;

    private RpcStatus(long expireTime) {
        this.expireTime = expireTime;
    }

    private static String getKey(URI uri) {
        // For an address A and service key S the key is "A/S", and the method status for m uses
        // "A/S.m".
        return uri.getAddress() + "/" + uri.getServiceKey();
    }

    private static RpcStatus getStatus(ConcurrentMap<String, RpcStatus> map, String key, URI uri) {
        RpcStatus status = map.get(key);
        if (status == null) {
            // The expire time comes from the URI of the first call for a key, 3600000 ms (one
            // hour) by default; later URIs with another value do not change it.
            map.putIfAbsent(key, new RpcStatus(uri.getParameter("status.expire.time", 3600000L)));
            status = map.get(key);
        }
        return status;
    }

    public static RpcStatus getStatus(URI uri) {
        return getStatus(SERVICE_STATUS, getKey(uri), uri);
    }

    public static RpcStatus getStatus(URI uri, String methodName) {
        return getStatus(METHOD_STATUS, getKey(uri) + "." + methodName, uri);
    }

    /**
     * 调用开始时计数
     */
    public static void beginCount(URI uri, String methodName) {
        getStatus(uri).active.incrementAndGet();
        getStatus(uri, methodName).active.incrementAndGet();
    }

    /**
     * 调用结束时计数
     * 
     * @param succeeded false表示系统失败(连接、超时等)
     */
    public static void endCount(URI uri, String methodName, boolean succeeded) {
        getStatus(uri).end(succeeded);
        getStatus(uri, methodName).end(succeeded);
    }

    private void end(boolean succeeded) {
        active.decrementAndGet();
        if (succeeded) {
            failed.set(0);
        } else {
            lastFailedTime = System.currentTimeMillis();
            failed.incrementAndGet();
        }
    }

    public int getActive() {
        return active.get();
    }

    /**
     * 最近一次失败在失效时间之内时返回连续失败次数，否则返回0
     */
    public int getExpirableFailed() {
        // With the default one-hour expiry, a failure 61 minutes ago makes this 0 even when failed
        // is 5, though the count itself is not reset; before any failure lastFailedTime is 0, so
        // the result is 0.
        if (System.currentTimeMillis() - lastFailedTime > expireTime) {
            return 0;
        }
        return failed.get();
    }
}
