/*
 * Checks how FileCacheRefreshOperation copies an app's ZooKeeper nodes into the local cache
 * folder, reading the result back with ChunkMemoryCacheRefreshOperation. Each test runs the
 * operation twice and deletes nodes in between, to show that the second run drops the stale files.
 * The first test covers flat files, where a node under the prefer path replaces the base file and
 * its shards. The second covers the nested node-path tree.
 */
package com.baidu.fengchao.ether.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.baidu.fengchao.ether.dto.Level2CacheHolder;
import com.baidu.fengchao.ether.impl.ZkTestBase;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.Test;

public class FileCacheRefreshOperationTest extends ZkTestBase {

    /**
     * Builds an operation for one app that reads the base and prefer paths through the shared zk
     * client and writes below the temporary folder.
     */
    private FileCacheRefreshOperation op(String app, String base, String prefer) {
        FileCacheRefreshOperation op = new FileCacheRefreshOperation();
        op.setAppName(app);
        op.setBaseZKPathForVersion(base);
        op.setPreferZKPathForVersion(prefer);
        op.setLocalCacheDir(tmp.getRoot().getPath());
        op.setZk(zk);
        return op;
    }

    /**
     * Copies the cache into a sorted map of text values so the toString comparisons have a fixed
     * key order.
     */
    private Map<String, String> read(Level2CacheHolder h) {
        Map<String, String> m = new TreeMap<String, String>();
        for (Map.Entry<String, byte[]> e : h.getLevel2Cache().entrySet()) {
            m.put(e.getKey(), new String(e.getValue()));
        }
        return m;
    }

    @Test
    public void preferFileReplacesAllBaseShardsAndStaleFilesGo() throws Throwable {
        put("/p/a/base/x.conf.shard0", "b0");
        put("/p/a/base/x.conf.shard1", "b1");
        put("/p/a/base/y.conf", "y");
        put("/p/a/base/z.conf", "z");
        put("/p/a/test/x.conf", "t");
        FileCacheRefreshOperation op = op("a", "/p/a/base", "/p/a/test");
        // The first run writes z.conf locally, so the next run has a stale file to remove.
        op.operate();
        zk.delete("/p/a/base/z.conf", -1);
        Set<String> files = op.operate();

        File conf = new File(tmp.getRoot(), "a/conf");
        // The returned set holds local file paths: x.conf and y.conf, with z.conf gone.
        assertEquals(new TreeSet<String>(Arrays.asList(
                new File(conf, "x.conf").getPath(), new File(conf, "y.conf").getPath())), files);
        ChunkMemoryCacheRefreshOperation reader = new ChunkMemoryCacheRefreshOperation();
        reader.setAppName("a");
        reader.setLocalCacheDir(tmp.getRoot().getPath());
        // x.conf reads t and not b0 or b1, so the prefer node wins over every base shard.
        assertEquals("{x.conf=t, y.conf=y}", read(reader.operate()).toString());
    }

    @Test
    public void nodePathTreeIsWrittenAsItStands() throws Throwable {
        put("/p/n/base/c/d/e.ids", "1");
        put("/p/n/base/c/f.ids.shard0", "2");
        put("/p/n/base/old/g.ids", "3");
        FileCacheRefreshOperation op = op("n", "/p/n/base", "/p/n/none");
        op.operateNodePath();
        zk.delete("/p/n/base/old/g.ids", -1);
        zk.delete("/p/n/base/old", -1);
        // Two files remain, c/d/e.ids and c/f.ids, after old and its child are deleted from
        // ZooKeeper.
        assertEquals(2, op.operateNodePath().size());

        assertFalse(new File(tmp.getRoot(), "n/old").exists());
        ChunkMemoryCacheRefreshOperation reader = new ChunkMemoryCacheRefreshOperation();
        reader.setAppName("n");
        reader.setLocalCacheDir(tmp.getRoot().getPath());
        // Keys keep their sub-folder paths, and the shard0 suffix is dropped from f.ids.
        assertEquals("{/c/d/e.ids=1, /c/f.ids=2}", read(reader.operateNodePath()).toString());
    }
}
