/*
 * Hands out process-wide bounded queues by name: the first getQueue for a name creates a
 * LinkedBlockingQueue of 10000 slots, and every later call with that name returns that same queue.
 */
package com.baidu.fengchao.stargate.common.queue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 进程内按名字共享的有界队列；队列满时offer丢弃新元素.
 */
public class QueuesHolder {

    private static final int CAPACITY = 10000;

    private static final ConcurrentMap<String, BlockingQueue<?>> QUEUES = new ConcurrentHashMap<String, BlockingQueue<?>>();

    @SuppressWarnings("unchecked")
    public static <T> BlockingQueue<T> getQueue(String name) {
        BlockingQueue<?> queue = QUEUES.get(name);
        if (queue == null) {
            // Racing callers may each build a queue, but putIfAbsent keeps only one and the
            // re-read returns that one to all of them.
            QUEUES.putIfAbsent(name, new LinkedBlockingQueue<T>(CAPACITY));
            queue = QUEUES.get(name);
        }
        return (BlockingQueue<T>) queue;
    }
}
