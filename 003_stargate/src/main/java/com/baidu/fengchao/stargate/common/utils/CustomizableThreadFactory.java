/*
 * Makes threads for background workers, naming them prefix-1, prefix-2 and so on, and giving each
 * the daemon flag passed to the constructor.
 */
package com.baidu.fengchao.stargate.common.utils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names threads "prefix-N" and makes them daemon threads or not.
 */
public class CustomizableThreadFactory implements ThreadFactory {

    private final String prefix;

    private final boolean daemon;

    /**
     * Shared by all callers of newThread; incrementAndGet keeps the numbers unique, starting at 1,
     * even when threads are made concurrently.
     */
    private final AtomicInteger count = new AtomicInteger();

    public CustomizableThreadFactory(String prefix, boolean daemon) {
        this.prefix = prefix;
        this.daemon = daemon;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, prefix + "-" + count.incrementAndGet());
        thread.setDaemon(daemon);
        return thread;
    }
}
