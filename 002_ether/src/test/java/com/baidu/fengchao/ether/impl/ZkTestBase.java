/*
 * Gives each test class a real ZooKeeper server on a loopback port, a connected raw client for
 * seeding nodes, and helpers that build configuration clients from generated properties files.
 * startZk must run before put, client, l3 or restartZk, since they use the server, zk, connStr and
 * folder it sets up. Properties files and the local cache live under one temporary folder that is
 * put on the context class loader and named by the ether.test.dir system property. stopZk restores
 * the loader and stops the client and server.
 */
package com.baidu.fengchao.ether.impl;

import static org.junit.Assert.assertTrue;

import com.baidu.fengchao.ether.api.IConfCenterClient;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.Watcher.Event.KeeperState;
import org.apache.zookeeper.ZooDefs.Ids;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.rules.TemporaryFolder;

/**
 * Runs a real ZooKeeper server on 127.0.0.1 for one test class. Client properties files are
 * written to a temp dir that the context class loader (used by the factory) can see.
 */
public abstract class ZkTestBase {
    /**
     * A class rule, so the folder exists before startZk runs and is removed after stopZk.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    static ServerCnxnFactory server;
    static File dir;
    protected static ZooKeeper zk;
    static String connStr;
    static ClassLoader oldLoader;

    @BeforeClass
    public static void startZk() throws Exception {
        dir = tmp.newFolder("zk");
        // Port 0 lets the system pick a free port, read back below; 100 caps the client
        // connections.
        server = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 100);
        // The same folder serves as snapshot and log directory, with a tick of 2000 ms.
        server.startup(new ZooKeeperServer(dir, dir, 2000));
        connStr = "127.0.0.1:" + server.getLocalPort();
        // put needs a connected session, so startup blocks up to 10 seconds for SyncConnected and
        // fails the class otherwise.
        final CountDownLatch up = new CountDownLatch(1);
        zk = new ZooKeeper(connStr, 10000, e -> {
            if (e.getState() == KeeperState.SyncConnected) up.countDown();
        });
        assertTrue(up.await(10, TimeUnit.SECONDS));
        // Resolves the ${ether.test.dir} placeholder that client writes into each properties file.
        System.setProperty("ether.test.dir", tmp.getRoot().getPath());
        oldLoader = Thread.currentThread().getContextClassLoader();
        // Puts the temporary folder on the class path so a properties file written there can be
        // found by name; the previous loader is kept for stopZk.
        Thread.currentThread().setContextClassLoader(
                new URLClassLoader(new URL[] {tmp.getRoot().toURI().toURL()}, oldLoader));
    }

    @AfterClass
    public static void stopZk() throws Exception {
        Thread.currentThread().setContextClassLoader(oldLoader);
        zk.close();
        server.shutdown();
    }

    /** Stops the server and, after downMillis, starts it again on the same port and data. */
    static void restartZk(long downMillis) throws Exception {
        // Restarting on the old port and data directory keeps connStr valid and the stored nodes
        // intact, so clients reconnect to the same tree.
        int port = server.getLocalPort();
        server.shutdown();
        Thread.sleep(downMillis);
        server = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", port), 100);
        server.startup(new ZooKeeperServer(dir, dir, 2000));
    }

    /** Creates or overwrites the node, creating missing parents. */
    protected static void put(String path, String data) throws Exception {
        // A null value stores a node with no data, which is what the recursive parent creation
        // uses.
        byte[] b = data == null ? null : data.getBytes("UTF-8");
        if (zk.exists(path, false) != null) {
            // Version -1 overwrites whatever version is current.
            zk.setData(path, b, -1);
            return;
        }
        // For /a/b/c the parent is /a/b; for a top-level /a it is empty, so the recursion stops at
        // the root.
        String parent = path.substring(0, path.lastIndexOf('/'));
        if (!parent.isEmpty() && zk.exists(parent, false) == null) {
            put(parent, null);
        }
        zk.create(path, b, Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
    }

    /** Writes propFile (servers, timeouts, prefix "ether", l3cache.dir plus extra) and builds its client. */
    static IConfCenterClient client(String propFile, String extra) throws Exception {
        // extra comes last, so it adds keys such as appname after the fixed ones.
        String text = "zookeeper.servers=" + connStr + "\nconnect.timeout=5000\nsession.timeout=10000\n"
                + "prefix=ether\nl3cache.dir=${ether.test.dir}/l3\n" + extra;
        Files.write(new File(tmp.getRoot(), propFile).toPath(), text.getBytes("UTF-8"));
        return ConfCenterClientFactory.getConfCenterClient(propFile);
    }

    /**
     * Maps a path below the l3 folder that client sets as l3cache.dir.
     */
    static File l3(String path) {
        return new File(tmp.getRoot(), "l3/" + path);
    }

    /**
     * Polls every 20 ms and fails the test once 10 seconds pass without the condition; an
     * exception from cond ends the wait at once.
     */
    static void await(Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!cond.call()) {
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
