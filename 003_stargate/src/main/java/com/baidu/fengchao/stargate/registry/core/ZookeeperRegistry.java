/*
 * Registry backed by ZooKeeper through the zookee ZkClient. Under a chroot taken from the registry
 * URI's path, each service key has a persistent node, and each provider has an ephemeral child
 * named by its address that holds the provider's full URI string. Lookups read these children and
 * their data, and subscriptions attach a NotifyListener to the service node. As an
 * IZkStateListener, it re-registers every recorded URI when the session expires, because ephemeral
 * nodes end with their session. Most operations first add basic-auth credentials taken from the
 * URI or the arguments.
 */
package com.baidu.fengchao.stargate.registry.core;

import com.baidu.fengchao.stargate.common.URI;
import com.baidu.fengchao.stargate.common.utils.StringUtils;
import com.baidu.fengchao.stargate.registry.NotifyListener;
import com.github.zookee.core.IZkStateListener;
import com.github.zookee.core.ZkClient;
import com.github.zookee.utils.ZkUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.zookeeper.Watcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Register service on zookeeper server
 */
public class ZookeeperRegistry extends AbstractRegistry implements IZkStateListener {

    private static final Logger LOG = LoggerFactory.getLogger(ZookeeperRegistry.class);

    private ZkClient zkClient;

    private String chroot;

    /**
     * constructor
     * 
     * @param uri
     */
    public ZookeeperRegistry(URI uri) {
        super(uri);
        initZookeeper();
    }

    private void initZookeeper() {
        URI uri = getUri();
        // The chroot prefixes every znode path this registry touches.
        chroot = ZkUtils.joinZNode(uri.getPath());

        StringBuilder address = new StringBuilder(uri.getAddress());
        // Backup servers are appended to the connect string; address a:2181 with backups b:2181
        // and c:2181 gives "a:2181,b:2181,c:2181".
        String[] backups = uri.getParameter("backup", new String[0]);
        if (backups != null && backups.length > 0) {
            for (String backup : backups) {
                address.append(",");
                address.append(backup);
            }
        }
        // The defaults 5000 and 60000 apply when the URI lacks these parameters.
        int connectTimeout = uri.getParameter("connect.timeout", 5000);
        int sessionTimeout = uri.getParameter("session.timeout", 60000);
        zkClient = new ZkClient.Builder(address.toString()).connectionTimeout(connectTimeout).sessionTimeout(sessionTimeout).build();
        // Registering this instance is what makes sessionExpired get called.
        zkClient.registerStateListener(this);

    }

    @Override
    public void doRegister(URI uri) {
        String path = ZkUtils.joinZNode(chroot, uri.getServiceKey());
        String instance = ZkUtils.joinZNode(chroot, uri.getServiceKey(), uri.getAddress());

        // The persistent service node outlives any provider session, so subscribers have a stable
        // node to watch.
        zkClient.createPersistentWithParents(path, null, zkClient.getBasicAuth(uri.getUsername(), uri.getPassword()));

        // Runs on a worker thread from AbstractRegistry.register. The ephemeral node disappears
        // when this client's session ends, and its data is the string that lookup parses back into
        // a URI.
        zkClient.createEphemeral(instance, uri.toFullString(), zkClient.getBasicAuth(uri.getUsername(), uri.getPassword()));
    }

    @Override
    public void doUnregister(URI uri) {
        zkClient.addBasicAuth(uri.getUsername(), uri.getPassword());
        String instance = ZkUtils.joinZNode(chroot, uri.getServiceKey(), uri.getAddress());
        // Deletes only this provider's instance node; the service node stays in place.
        zkClient.delete(instance);
    }

    @Override
    public void doSubscribe(URI uri, NotifyListener listener) {
        String path = ZkUtils.joinZNode(chroot, uri.getServiceKey());

        zkClient.addBasicAuth(uri.getUsername(), uri.getPassword());

        // The listener is attached to the service node; RegistryDirectory answers each event with
        // a full lookup.
        zkClient.registerNodeListener(path, listener);
    }

    @Override
    public void doUnsubscribe(URI uri, NotifyListener listener) {
        String path = ZkUtils.joinZNode(chroot, uri.getServiceKey());

        zkClient.addBasicAuth(uri.getUsername(), uri.getPassword());

        zkClient.unRegisterNodeListener(path, listener);
    }

    @Override
    public List<URI> lookup(URI uri) {
        return lookup(uri.getServiceKey(), uri.getUsername(), uri.getPassword());
    }

    @Override
    public boolean isAvailable() {
        return zkClient.isAvailable();
    }

    @Override
    public void destroy() {
        // The superclass unregisters first, while the client is still open, and only then is the
        // connection closed.
        super.destroy();
        try {
            zkClient.close();
        } catch (Exception e) {
            LOG.warn("Failed to close zookee client " + getUri() + ", cause: " + e.getMessage(), e);
        }
    }

    @Override
    public List<String> lookupAll(final String username, final String passwd) {
        String rootPath = ZkUtils.joinZNode(chroot);
        zkClient.addBasicAuth(username, passwd);
        // The children of the chroot are the service keys, returned as plain names.
        return zkClient.getChildren(rootPath);
    }

    @Override
    public List<URI> lookup(String serviceKey, String username, String passwd) {
        List<URI> uris = new ArrayList<URI>();
        String path = ZkUtils.joinZNode(chroot, serviceKey);
        zkClient.addBasicAuth(username, passwd);
        // Child names are provider addresses; each child's data holds the full URI string.
        List<String> instances = zkClient.getChildren(path);
        for (String instance : instances) {
            String instanceUri = zkClient.readData(String.class, ZkUtils.joinZNode(path, instance), null);
            // Instance nodes with empty data are skipped instead of parsed.
            if (StringUtils.hasText(instanceUri)) {
                uris.add(URI.valueOf(instanceUri));
            }
        }
        return uris;
    }

    @Override
    public void stateChanged(Watcher.Event.KeeperState state) {
        // state changes need no handling here
    }

    @Override
    public void sessionExpired() {
        // Queues doRegister again for every recorded URI, which recreates the ephemeral nodes lost
        // with the old session.
        for (URI uri : getRegistered()) {
            register(uri);
        }
    }

}
