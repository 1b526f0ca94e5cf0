/*
 * Mirrors the ZooKeeper nodes of one app version into a local directory. The base profile path is
 * read first and the prefer path second, each into its own ConfigApp, and the prefer profile's
 * nodes then replace base nodes with the same key. operate() builds the node map from flat files
 * and folders, operateNodePath() from whole trees, and both hand it to write(). write() fetches
 * each data node, saves it below <localCacheDir>/<appName>, deletes local files not written this
 * time and prunes empty directories. The setters must be called before either mode runs.
 */
package com.baidu.fengchao.ether.operations;

import com.baidu.fengchao.ether.bo.ConfigApp;
import com.baidu.fengchao.ether.bo.ConfigNode;
import com.baidu.fengchao.ether.confparser.RetrieverChooser;
import com.baidu.fengchao.ether.constant.EtherConstants;
import com.baidu.fengchao.ether.util.MyFileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooKeeper;

/**
 * Downloads the files of an app from ZooKeeper into the local cache (L3) and returns the local
 * paths written. Files of the prefer path replace those of the same name in the base path; local
 * files of an earlier download that are no longer in ZooKeeper are removed.
 */
public class FileCacheRefreshOperation implements Operation<Set<String>> {
    private static Logger log = Logger.getLogger(FileCacheRefreshOperation.class);

    /**
     * The single folder level below the app dir that operate() writes into, as
     * ChunkMemoryCacheRefreshOperation.operate reads it.
     */
    private static final String FILE_FOLDER = "conf";
    /**
     * Matches a trailing shard number such as .shard0 or .shard12, so all shards of a file map to
     * the same node key. The suffix is removed only from that key; the local file keeps the
     * ZooKeeper child name, e.g. folder_f/g2.shard1.
     */
    private static final Pattern SHARD_SUFFIX = Pattern.compile("\\.shard\\d+$");

    private String appName;
    private String baseZKPathForVersion;
    private String preferZKPathForVersion;
    /**
     * Root of the local cache. The app's files go into a subdirectory named after appName, which
     * write() creates and clears of stale files.
     */
    private String localCacheDir;
    private ZooKeeper zk;

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setBaseZKPathForVersion(String baseZKPathForVersion) {
        this.baseZKPathForVersion = baseZKPathForVersion;
    }

    public void setPreferZKPathForVersion(String preferZKPathForVersion) {
        this.preferZKPathForVersion = preferZKPathForVersion;
    }

    public void setLocalCacheDir(String localCacheDir) {
        this.localCacheDir = localCacheDir;
    }

    public void setZk(ZooKeeper zk) {
        this.zk = zk;
    }

    /**
     * Children of the profile paths are files, folder_ children are folders of files. All are
     * written below &lt;localCacheDir&gt;/&lt;app&gt;/conf.
     */
    public Set<String> operate() throws Exception {
        ConfigApp app = new ConfigApp(appName);
        // Base comes before prefer because profilePaths keeps insertion order; a profile path that
        // is missing in ZooKeeper is skipped.
        for (String root : profilePaths()) {
            List<String> children = children(root);
            if (children == null) {
                continue;
            }
            // The shards of a file form one node, so a prefer file replaces all base shards.
            ConfigApp profile = new ConfigApp(appName);
            for (String child : children) {
                String childPath = root + EtherConstants.ZK_PATH_SEPARATOR + child;
                // A folder child becomes one node holding the paths of all its files, shards
                // included, so a prefer folder replaces the whole base folder.
                if (child.startsWith(RetrieverChooser.IDS_FOLDER)) {
                    ConfigNode folder = new ConfigNode(child, root);
                    List<String> files = children(childPath);
                    if (files != null) {
                        for (String f : files) {
                            folder.getPaths().add(childPath + EtherConstants.ZK_PATH_SEPARATOR + f);
                        }
                    }
                    profile.setNode(folder);
                } else {
                    // Plain children are grouped by their name without the shard suffix:
                    // a.properties.shard0 and a.properties.shard1 both go into node a.properties.
                    addPart(profile, SHARD_SUFFIX.matcher(child).replaceFirst(""), root, childPath);
                }
            }
            // putAll runs once per profile, so a prefer node overwrites the base node with the
            // same key as a whole; e.g. a prefer a.properties drops every base a.properties shard.
            app.getNodes().putAll(profile.getNodes());
        }
        // Local paths become <appDir>/conf followed by the path below the profile.
        return write(app, EtherConstants.ZK_PATH_SEPARATOR + FILE_FOLDER);
    }

    /**
     * The trees below the profile paths are written as they stand below &lt;localCacheDir&gt;/&lt;app&gt;.
     */
    public Set<String> operateNodePath() throws Exception {
        ConfigApp app = new ConfigApp(appName);
        for (String root : profilePaths()) {
            ConfigApp profile = new ConfigApp(appName);
            collectTree(profile, root, root);
            app.getNodes().putAll(profile.getNodes());
        }
        // With an empty prefix the path below the profile is kept as it is, e.g. /conf/a/b/y.ids.
        return write(app, "");
    }

    /**
     * A LinkedHashSet keeps base before prefer and collapses the two into one read when they are
     * equal.
     */
    private Set<String> profilePaths() {
        Set<String> paths = new LinkedHashSet<String>();
        paths.add(baseZKPathForVersion);
        paths.add(preferZKPathForVersion);
        return paths;
    }

    /**
     * Walks the subtree depth-first, and only leaf nodes become files. Each leaf is keyed by its
     * path below root with any shard suffix removed: root .../base and leaf
     * .../base/conf/greek.properties.shard3 give the key /conf/greek.properties. A root without
     * children yields nothing, and a node deleted during the walk is skipped.
     */
    private void collectTree(ConfigApp profile, String root, String path) throws Exception {
        List<String> children = children(path);
        if (children == null) {
            return;
        }
        if (children.isEmpty()) {
            if (!path.equals(root)) {
                String rel = path.substring(root.length());
                addPart(profile, SHARD_SUFFIX.matcher(rel).replaceFirst(""), root, path);
            }
            return;
        }
        for (String child : children) {
            collectTree(profile, root, path + EtherConstants.ZK_PATH_SEPARATOR + child);
        }
    }

    /**
     * Appends path to the node with this key. The node is created on first use with root as its
     * root path, and paths keep the order in which they were listed.
     */
    private void addPart(ConfigApp profile, String filename, String root, String path) {
        ConfigNode node = profile.getNode(filename);
        if (node == null) {
            node = new ConfigNode(filename, root);
            profile.setNode(node);
        }
        node.getPaths().add(path);
    }

    /**
     * @return the children, or null when the node does not exist
     */
    private List<String> children(String path) throws Exception {
        // A missing node gives null instead of an exception, so callers treat it as absent; other
        // ZooKeeper errors propagate.
        try {
            return zk.getChildren(path, false);
        } catch (KeeperException.NoNodeException e) {
            return null;
        }
    }

    /**
     * Writes every data path of every node, then deletes each file below appDir that was not
     * written now and removes emptied directories. Returns the written absolute paths in sorted
     * order.
     */
    private Set<String> write(ConfigApp app, String localPrefix) throws Exception {
        File appDir = new File(localCacheDir, appName);
        MyFileUtils.ensureDirectory(appDir);
        Set<String> result = new TreeSet<String>();
        for (ConfigNode node : app.getNodes().values()) {
            for (String path : node.getPaths()) {
                byte[] data;
                try {
                    // A node deleted after listing is skipped, and any old local copy of it then
                    // counts as stale.
                    data = zk.getData(path, false, null);
                } catch (KeeperException.NoNodeException e) {
                    continue;
                }
                // The node's root path is cut off: root /p/base and path /p/base/folder_f/g1 with
                // prefix /conf give /conf/folder_f/g1.
                String rel = localPrefix + path.substring(node.getRootPath().length());
                File target = new File(appDir, rel.replace(EtherConstants.ZK_PATH_SEPARATOR, File.separator));
                MyFileUtils.ensureDirectory(target.getParentFile());
                FileOutputStream out = new FileOutputStream(target);
                try {
                    // A node without data becomes an empty file.
                    out.write(data == null ? new byte[0] : data);
                } finally {
                    out.close();
                }
                result.add(target.getAbsolutePath());
            }
        }
        // Stale files include any file below appDir, not only those in the conf folder. A file
        // that cannot be deleted aborts the refresh with an IOException.
        Set<File> stale = new HashSet<File>();
        MyFileUtils.getAllFile(appDir, stale);
        for (File f : stale) {
            if (!result.contains(f.getAbsolutePath()) && !f.delete()) {
                throw new IOException("cannot delete stale cache file " + f);
            }
        }
        removeEmptyDirs(appDir);
        log.info("downloaded " + result.size() + " files of app " + appName + " to " + appDir);
        return result;
    }

    /**
     * Works depth-first, so a directory emptied by removing its children can itself go; delete has
     * no effect on a directory that still holds files. The directory passed in is never removed.
     */
    private void removeEmptyDirs(File dir) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File c : children) {
            if (c.isDirectory()) {
                removeEmptyDirs(c);
                c.delete();
            }
        }
    }
}
