/*
 * Keeps the shared "MonitorLog" queue from filling up by taking its entries and discarding them on
 * the parent's polling thread; its own getInstance keeps one running instance, separate from the
 * parent's.
 */
package com.baidu.fengchao.stargate.monitoragent.client;

import com.baidu.fengchao.stargate.common.monitor.LogInfo;

/**
 * 监控不可用时使用：只清空"MonitorLog"队列，不写日志.
 */
public class MonitorLogDumbConsumer extends MonitorLogConsumer {

    private static MonitorLogDumbConsumer instance;

    public static synchronized MonitorLogDumbConsumer getInstance() {
        if (instance == null || !instance.isRunning()) {
            instance = new MonitorLogDumbConsumer();
        }
        return instance;
    }

    @Override
    protected void consume(LogInfo log) {
    }
}
