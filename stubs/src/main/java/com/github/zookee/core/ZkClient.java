/*
 * Stand-in for the outside com.github.zookee ZooKeeper client library, written from its callers.
 */
package com.github.zookee.core;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.Watcher.Event.EventType;
import org.apache.zookeeper.Watcher.Event.KeeperState;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.ACL;
import org.apache.zookeeper.data.Id;
import org.apache.zookeeper.data.Stat;
import org.apache.zookeeper.server.auth.DigestAuthenticationProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ZooKeeper client on top of org.apache.zookeeper.ZooKeeper. Node data are UTF-8 strings.
 * <p>
 * An operation that meets a lost connection waits for the connection up to the connection timeout
 * and tries again, then fails with IllegalStateException. Node listeners are called on one event
 * thread of this client, in the order of the events; their watches are set again before they are
 * called. When the session expires a new one is opened, the credentials and watches are set again,
 * the state listeners get sessionExpired() and every node listener gets nodeChildrenChanged(), as
 * events of the lost session may be missing.
 */
public class ZkClient {

    private static final Logger LOG = LoggerFactory.getLogger(ZkClient.class);

    private final String address;

    private final int connectionTimeout;

    private final int sessionTimeout;

    private final Object connectLock = new Object();

    private volatile ZooKeeper zk;

    /** Raised for each new session, so events of an older ZooKeeper object are ignored. */
    private volatile int generation;

    private volatile boolean closed;

    private final List<IZkStateListener> stateListeners = new CopyOnWriteArrayList<IZkStateListener>();

    private final Map<String, Set<IZkNodeListener>> nodeListeners = new ConcurrentHashMap<String, Set<IZkNodeListener>>();

    /** "user:password" pairs given to addBasicAuth, added again to a new session */
    private final Set<String> auths = new CopyOnWriteArraySet<String>();

    private final ExecutorService eventThread = Executors.newSingleThreadExecutor(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "ZkClient-EventThread");
            thread.setDaemon(true);
            return thread;
        }
    });

    private ZkClient(String address, int connectionTimeout, int sessionTimeout) {
        this.address = address;
        this.connectionTimeout = connectionTimeout;
        this.sessionTimeout = sessionTimeout;
        synchronized (connectLock) {
            zk = newZooKeeper();
        }
        if (!waitUntilConnected(connectionTimeout)) {
            // the ZooKeeper client keeps trying; isAvailable() tells when it is connected
            LOG.warn("Not connected to zookeeper " + address + " within " + connectionTimeout + " ms");
        }
    }

    /**
     * Builds a client and waits up to the connection timeout for its first connection.
     */
    public static class Builder {

        private final String address;

        private int connectionTimeout = 10000;

        private int sessionTimeout = 30000;

        /**
         * @param address connect string, host:port[,host:port...]
         */
        public Builder(String address) {
            this.address = address;
        }

        public Builder connectionTimeout(int connectionTimeout) {
            this.connectionTimeout = connectionTimeout;
            return this;
        }

        public Builder sessionTimeout(int sessionTimeout) {
            this.sessionTimeout = sessionTimeout;
            return this;
        }

        public ZkClient build() {
            return new ZkClient(address, connectionTimeout, sessionTimeout);
        }
    }

    public void registerStateListener(IZkStateListener listener) {
        stateListeners.add(listener);
    }

    /**
     * Calls the listener when the node's children or data change, or the node is created or
     * deleted. The node need not exist yet.
     */
    public void registerNodeListener(String path, IZkNodeListener listener) {
        Set<IZkNodeListener> listeners = nodeListeners.get(path);
        if (listeners == null) {
            synchronized (nodeListeners) {
                listeners = nodeListeners.get(path);
                if (listeners == null) {
                    listeners = new CopyOnWriteArraySet<IZkNodeListener>();
                    nodeListeners.put(path, listeners);
                }
            }
        }
        listeners.add(listener);
        watch(path);
    }

    public void unRegisterNodeListener(String path, IZkNodeListener listener) {
        Set<IZkNodeListener> listeners = nodeListeners.get(path);
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    /**
     * ACLs for nodes created with these credentials: all rights for the digest of user:password,
     * open ACLs when user is null. The credentials are also added to this client's session, so
     * that it can reach the nodes it protects with them.
     */
    public List<ACL> getBasicAuth(String user, String password) {
        if (user == null) {
            return ZooDefs.Ids.OPEN_ACL_UNSAFE;
        }
        addBasicAuth(user, password);
        try {
            String digest = DigestAuthenticationProvider.generateDigest(user + ":" + password);
            return Collections.singletonList(new ACL(ZooDefs.Perms.ALL, new Id("digest", digest)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Adds digest credentials to the session; nothing when user is null.
     */
    public void addBasicAuth(String user, String password) {
        if (user != null && auths.add(user + ":" + password)) {
            zk.addAuthInfo("digest", (user + ":" + password).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Creates the node and its missing parents (with the same ACLs); an existing node is left as
     * it is.
     */
    public void createPersistentWithParents(final String path, final String data, final List<ACL> acl) {
        retry(new ZkOperation<Object>() {
            public Object run(ZooKeeper zk) throws KeeperException, InterruptedException {
                createWithParents(zk, path, toBytes(data), acl);
                return null;
            }
        });
    }

    /**
     * Creates a node that lives as long as this client's session.
     *
     * @throws IllegalStateException also when the node exists
     */
    public void createEphemeral(final String path, final String data, final List<ACL> acl) {
        retry(new ZkOperation<Object>() {
            public Object run(ZooKeeper zk) throws KeeperException, InterruptedException {
                return zk.create(path, toBytes(data), acl, CreateMode.EPHEMERAL);
            }
        });
    }

    /**
     * @return false when the node did not exist
     */
    public boolean delete(final String path) {
        return retry(new ZkOperation<Boolean>() {
            public Boolean run(ZooKeeper zk) throws KeeperException, InterruptedException {
                try {
                    zk.delete(path, -1);
                    return true;
                } catch (KeeperException.NoNodeException e) {
                    return false;
                }
            }
        });
    }

    /**
     * @return the children's names, empty when the node does not exist
     */
    public List<String> getChildren(final String path) {
        return retry(new ZkOperation<List<String>>() {
            public List<String> run(ZooKeeper zk) throws KeeperException, InterruptedException {
                try {
                    return zk.getChildren(path, false);
                } catch (KeeperException.NoNodeException e) {
                    return Collections.emptyList();
                }
            }
        });
    }

    /**
     * Reads the node's data as a String (or raw, for byte[].class) and fills stat when given.
     *
     * @return null when the node does not exist or holds no data
     */
    public <T> T readData(final Class<T> clazz, final String path, final Stat stat) {
        if (clazz != String.class && clazz != byte[].class) {
            throw new IllegalArgumentException("Unsupported data type " + clazz);
        }
        byte[] data = retry(new ZkOperation<byte[]>() {
            public byte[] run(ZooKeeper zk) throws KeeperException, InterruptedException {
                try {
                    return zk.getData(path, false, stat);
                } catch (KeeperException.NoNodeException e) {
                    return null;
                }
            }
        });
        if (data == null || clazz == byte[].class) {
            return clazz.cast(data);
        }
        return clazz.cast(new String(data, StandardCharsets.UTF_8));
    }

    /**
     * @return true while the session is connected
     */
    public boolean isAvailable() {
        return !closed && zk.getState().isConnected();
    }

    public void close() {
        closed = true;
        eventThread.shutdownNow();
        synchronized (connectLock) {
            connectLock.notifyAll();
        }
        try {
            zk.close();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private interface ZkOperation<T> {
        T run(ZooKeeper zk) throws KeeperException, InterruptedException;
    }

    private <T> T retry(ZkOperation<T> operation) {
        long deadline = System.currentTimeMillis() + connectionTimeout;
        while (true) {
            try {
                return operation.run(zk);
            } catch (KeeperException.ConnectionLossException e) {
                retryOrFail(deadline, e);
            } catch (KeeperException.SessionExpiredException e) {
                retryOrFail(deadline, e);
            } catch (KeeperException e) {
                throw new IllegalStateException(e.getMessage(), e);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Interrupted", e);
            }
        }
    }

    private void retryOrFail(long deadline, KeeperException e) {
        long remaining = deadline - System.currentTimeMillis();
        if (closed || remaining <= 0 || !waitUntilConnected(remaining)) {
            throw new IllegalStateException("Zookeeper " + address + " not available: " + e.getMessage(), e);
        }
    }

    private boolean waitUntilConnected(long timeout) {
        long deadline = System.currentTimeMillis() + timeout;
        synchronized (connectLock) {
            while (!closed && !zk.getState().isConnected()) {
                long remaining = deadline - System.currentTimeMillis();
                if (remaining <= 0) {
                    return false;
                }
                try {
                    connectLock.wait(remaining);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            return !closed;
        }
    }

    private ZooKeeper newZooKeeper() {
        final int current = ++generation;
        try {
            ZooKeeper zooKeeper = new ZooKeeper(address, sessionTimeout, new Watcher() {
                public void process(WatchedEvent event) {
                    if (current == generation) {
                        ZkClient.this.process(event);
                    }
                }
            });
            for (String auth : auths) {
                zooKeeper.addAuthInfo("digest", auth.getBytes(StandardCharsets.UTF_8));
            }
            return zooKeeper;
        } catch (Exception e) {
            throw new IllegalStateException("Failed to connect to zookeeper " + address, e);
        }
    }

    private void process(final WatchedEvent event) {
        if (closed) {
            return;
        }
        if (event.getType() == EventType.None) {
            final KeeperState state = event.getState();
            final boolean expired = state == KeeperState.Expired;
            synchronized (connectLock) {
                if (expired) {
                    LOG.warn("Zookeeper session expired, opening a new one: " + address);
                    zk = newZooKeeper();
                }
                connectLock.notifyAll();
            }
            submit(new Runnable() {
                public void run() {
                    for (IZkStateListener listener : stateListeners) {
                        listener.stateChanged(state);
                    }
                    if (state == KeeperState.SyncConnected) {
                        // watches that could not be set while disconnected
                        for (String path : nodeListeners.keySet()) {
                            watch(path);
                        }
                    }
                    if (expired) {
                        for (String path : nodeListeners.keySet()) {
                            watch(path);
                        }
                        for (IZkStateListener listener : stateListeners) {
                            listener.sessionExpired();
                        }
                        for (String path : nodeListeners.keySet()) {
                            fire(EventType.NodeChildrenChanged, path);
                        }
                    }
                }
            });
        } else if (event.getPath() != null) {
            submit(new Runnable() {
                public void run() {
                    if (nodeListeners.containsKey(event.getPath())) {
                        watch(event.getPath());
                        fire(event.getType(), event.getPath());
                    }
                }
            });
        }
    }

    private void submit(final Runnable task) {
        try {
            eventThread.execute(new Runnable() {
                public void run() {
                    try {
                        task.run();
                    } catch (Throwable t) {
                        LOG.warn("Error while handling zookeeper event", t);
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            // closed
        }
    }

    private void fire(EventType type, String path) {
        Set<IZkNodeListener> listeners = nodeListeners.get(path);
        if (listeners == null) {
            return;
        }
        for (IZkNodeListener listener : listeners) {
            try {
                if (type == EventType.NodeChildrenChanged) {
                    listener.nodeChildrenChanged(path);
                } else if (type == EventType.NodeDeleted) {
                    listener.nodeDeleted(path);
                } else {
                    listener.nodeDataChanged(path);
                }
            } catch (Throwable t) {
                LOG.warn("Node listener failed on " + type + " of " + path, t);
            }
        }
    }

    /**
     * Sets the watches of a listened node: an exists watch (creation, data, deletion) and, when
     * the node exists, a children watch.
     */
    private void watch(final String path) {
        try {
            retry(new ZkOperation<Object>() {
                public Object run(ZooKeeper zk) throws KeeperException, InterruptedException {
                    if (zk.exists(path, true) != null) {
                        try {
                            zk.getChildren(path, true);
                        } catch (KeeperException.NoNodeException e) {
                            // deleted meanwhile; the exists watch reports it
                        }
                    }
                    return null;
                }
            });
        } catch (IllegalStateException e) {
            if (!closed) {
                LOG.warn("Failed to watch " + path, e);
            }
        }
    }

    private static void createWithParents(ZooKeeper zk, String path, byte[] data, List<ACL> acl)
            throws KeeperException, InterruptedException {
        try {
            zk.create(path, data, acl, CreateMode.PERSISTENT);
        } catch (KeeperException.NodeExistsException e) {
            // already there
        } catch (KeeperException.NoNodeException e) {
            createWithParents(zk, path.substring(0, path.lastIndexOf('/')), null, acl);
            createWithParents(zk, path, data, acl);
        }
    }

    private static byte[] toBytes(String data) {
        return data == null ? null : data.getBytes(StandardCharsets.UTF_8);
    }
}
