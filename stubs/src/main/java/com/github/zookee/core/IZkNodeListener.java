/*
 * Stand-in for the outside com.github.zookee ZooKeeper client library, written from its callers.
 */
package com.github.zookee.core;

/**
 * Told about changes of a node registered with ZkClient.registerNodeListener. Each method gets the
 * path of the registered node.
 */
public interface IZkNodeListener {

    /**
     * A child of the node was added or removed.
     */
    void nodeChildrenChanged(String path);

    /**
     * The node's data changed, or the node was created.
     */
    void nodeDataChanged(String path);

    void nodeDeleted(String path);
}
