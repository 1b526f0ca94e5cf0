/*
 * ZooKeeper watcher that records the latest connection state and lets a thread wait, within a time
 * limit, for a given state. process stores each event's state under the lock and signals one
 * waiter. waitUntilState rechecks the stored state after each wait of up to 50 ms until it matches
 * or the budget is used up.
 */
package com.baidu.fengchao.ether.impl;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.Watcher.Event.KeeperState;

public class LocalCallBackModel implements Watcher {
    private static Logger log = Logger.getLogger(LocalCallBackModel.class);
    private ReentrantLock syncLock = new ReentrantLock();
    private Condition statChangeCondition = syncLock.newCondition();

    private volatile KeeperState curState;
    private static final long waitInterval = 50;

    @Override
    public void process(WatchedEvent event) {
        syncLock.lock();
        try {
            curState = event.getState();
            log.info("state change to: " + curState);
            statChangeCondition.signal();
        } finally {
            syncLock.unlock();
        }
    }

    public boolean waitUntilState(KeeperState s, long waitTotalTime) {
        // Returns true at once, without locking, when the state already matches.
        KeeperState now = curState;
        long stime = 0;
        while (now != s && stime < waitTotalTime) {
            syncLock.lock();
            try {
                statChangeCondition.await(waitInterval, TimeUnit.MILLISECONDS);
                // Time is counted per wait, not measured: an early wake-up still adds 50, so a
                // budget of 1000 allows at most 20 waits.
                stime += waitInterval;
                now = curState;
            } catch (Exception e) {
                log.error("very few opportunity to happen this" + e, e);
                return false;
            } finally {
                syncLock.unlock();
            }
        }
        if (now == s) return true;
        return false;
    }
}
