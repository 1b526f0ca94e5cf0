/*
 * Stand-in for the outside com.github.zookee ZooKeeper client library, written from its callers.
 */
package com.github.zookee.core;

import org.apache.zookeeper.Watcher.Event.KeeperState;

/**
 * Told about the connection state of a ZkClient.
 */
public interface IZkStateListener {

    /**
     * Every state the ZooKeeper connection reports (SyncConnected, Disconnected, Expired, ...).
     */
    void stateChanged(KeeperState state);

    /**
     * The session expired and a new one has been opened; ephemeral nodes of the old session are
     * gone.
     */
    void sessionExpired();
}
