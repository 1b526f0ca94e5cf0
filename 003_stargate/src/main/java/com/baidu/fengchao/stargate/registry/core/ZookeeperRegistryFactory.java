/*
 * Each createRegistry call builds a new ZookeeperRegistry, and that registry connects to ZooKeeper
 * in its constructor.
 */
package com.baidu.fengchao.stargate.registry.core;

import com.baidu.fengchao.stargate.common.URI;
import com.baidu.fengchao.stargate.registry.Registry;

/**
 * Zookeeper RegistryFactory
 */
public class ZookeeperRegistryFactory extends AbstractRegistryFactory {

    @Override
    public Registry createRegistry(URI uri) {
        return new ZookeeperRegistry(uri);
    }

}
