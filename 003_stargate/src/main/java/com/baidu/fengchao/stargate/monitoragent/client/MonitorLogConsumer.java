/*
 * Runs one daemon thread that polls the shared "MonitorLog" queue and hands each LogInfo to
 * consume, which logs it and which subclasses override. getInstance keeps a single running
 * consumer and replaces it once it has stopped. stop clears the running flag, interrupts the
 * thread and waits up to three seconds while the thread drains whatever is left in the queue.
 */
package com.baidu.fengchao.stargate.monitoragent.client;

import com.baidu.fengchao.stargate.common.monitor.LogInfo;
import com.baidu.fengchao.stargate.common.queue.QueuesHolder;
import com.baidu.fengchao.stargate.common.utils.CustomizableThreadFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 从"MonitorLog"队列取出LogInfo，每条写成一行日志。单例，由MonitorBean创建和停止.
 */
public class MonitorLogConsumer implements Runnable {

    private static final Logger LOG = LoggerFactory.getLogger(MonitorLogConsumer.class);

    private static MonitorLogConsumer instance;

    /**
     * Any code that asks QueuesHolder for "MonitorLog" gets this same queue, so taking entries
     * here frees its bounded capacity.
     */
    private final BlockingQueue<LogInfo> queue = QueuesHolder.getQueue("MonitorLog");

    private final Thread thread;

    private volatile boolean running = true;

    protected MonitorLogConsumer() {
        // The thread is named after the runtime class, e.g. MonitorLogDumbConsumer-1, and is a
        // daemon, so it does not keep the JVM alive.
        thread = new CustomizableThreadFactory(getClass().getSimpleName(), true).newThread(this);
        thread.start();
    }

    /**
     * 取得正在运行的消费者，没有则新建并启动
     */
    public static synchronized MonitorLogConsumer getInstance() {
        // A stopped instance is replaced, so calling getInstance after stop starts a new thread.
        if (instance == null || !instance.isRunning()) {
            instance = new MonitorLogConsumer();
        }
        return instance;
    }

    protected boolean isRunning() {
        return running;
    }

    protected void consume(LogInfo log) {
        LOG.info(log.toString());
    }

    @Override
    public void run() {
        while (running) {
            try {
                // The 500 ms timeout lets the loop re-check running at least twice a second, even
                // while the queue is empty.
                LogInfo log = queue.poll(500, TimeUnit.MILLISECONDS);
                if (log != null) {
                    consume(log);
                }
            } catch (InterruptedException e) {
                break;
            } catch (RuntimeException e) {
                // A failing consume loses only that entry; the loop goes on with the next one.
                LOG.warn("consume monitor log failed", e);
            }
        }
        // 停止前处理队列中剩余的日志
        List<LogInfo> rest = new ArrayList<LogInfo>();
        // Reached after an interrupt or after the flag is cleared, so entries queued before stop
        // are still consumed.
        queue.drainTo(rest);
        for (LogInfo log : rest) {
            consume(log);
        }
    }

    /**
     * 停止消费线程，等待其处理完剩余日志
     */
    public void stop() {
        running = false;
        thread.interrupt();
        try {
            // Waits at most three seconds; if the drain takes longer, stop returns while the
            // thread keeps working.
            thread.join(3000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        LOG.info(getClass().getSimpleName() + " stopped");
    }
}
