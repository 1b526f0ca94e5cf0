package com.baidu.fengchao.stargate;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

/**
 * A real ZooKeeper server on 127.0.0.1 inside the test JVM; port 0 picks a free port.
 */
public class ZkServer {

    private final File dir;
    private ServerCnxnFactory factory;

    public ZkServer() throws Exception {
        dir = Files.createTempDirectory("zk").toFile();
    }

    public ZkServer start(int port) throws Exception {
        factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", port), 100);
        factory.startup(new ZooKeeperServer(dir, dir, 2000));
        return this;
    }

    /** host:port of the running server. */
    public String address() {
        return "127.0.0.1:" + factory.getLocalPort();
    }

    public int port() {
        return factory.getLocalPort();
    }

    public void stop() {
        factory.shutdown();
    }
}
