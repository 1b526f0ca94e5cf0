/*
 * JVM-wide singleton that keeps each service's provider URI list in a DiskStore file under the
 * system temp directory, so a registry can fall back to it when the remote registry is down. put
 * joins the full URI strings with commas and stores them as UTF-8 bytes under a key derived from
 * the service key's hashCode. get splits that string and parses each URI back.
 * AbstractRegistry.destroy calls close; restart reopens the same location, and clean empties its
 * directory.
 */
package com.baidu.fengchao.stargate.registry.core;

import com.baidu.fengchao.stargate.common.URI;
import com.baidu.fengchao.stargate.common.diskstore.DiskStore;
import com.baidu.fengchao.stargate.common.diskstore.Store;
import com.baidu.fengchao.stargate.common.utils.FileUtils;
import com.baidu.fengchao.stargate.common.utils.SystemPropertiesUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * provide a disk local store to registry client for failover on registry server
 * error
 */
public enum RegistryLocalStore {

    /**
     * unique instance
     */
    INSTANCE;

    private static final Logger LOG = LoggerFactory
            .getLogger(RegistryLocalStore.class);

    public static RegistryLocalStore getInstance() {
        return INSTANCE;
    }

    private static final String path = "registryLocalStore";

    private static final String fileName = "requtestors";

    /**
     * @see com.baidu.fengchao.stargate.common.diskstore.DiskStore
     */
    private Store store = new DiskStore(SystemPropertiesUtils.getTmpDir()
            + File.separator + path, fileName);

    /**
     * get service list by serviceKey
     * 
     * @param key
     * @return List<URI>
     */
    public List<URI> get(String key) {
        // Never returns null: a missing key, an empty value or an IOException gives an empty list,
        // or whatever had been parsed before the exception.
        List<URI> uris = new ArrayList<URI>();
        try {
            byte[] valuebytes = store.get(shortKey(key));
            if (valuebytes == null || valuebytes.length == 0) {
                return uris;
            }
            // Reverses the format written by put; for example the stored text "u1,u2" yields two
            // URIs.
            String[] uriStrArr = new String(valuebytes, "UTF-8").split(",");
            for (String uriStr : uriStrArr) {
                uris.add(URI.valueOf(uriStr));
            }
        } catch (IOException e) {
            LOG.warn("Failed to read the local store for " + key, e);
        }
        return uris;
    }

    /**
     * put service list
     * 
     * @param key
     * @param requestorUris
     *            :[uri,uri]形式数据格式化为逗号分隔的字符串： uri,uri,...
     */
    public void put(String key, List<URI> requestorUris) {
        StringBuilder sb = new StringBuilder();
        // Puts a comma before every entry except the first; [u1,u2,u3] becomes "u1,u2,u3", and an
        // empty list stores an empty string.
        int flag = 0;

        for (URI uri : requestorUris) {

            if (flag == 1) {
                sb.append(",");
            } else {
                flag = 1;
            }
            sb.append(uri.toFullString());

        }

        try {
            // The existence check selects add for a key not yet in the store and update for one
            // that is already there.
            if (store.get(shortKey(key)) == null) {
                store.add(shortKey(key), sb.toString().getBytes("UTF-8"));
            } else {
                store.update(shortKey(key), sb.toString().getBytes("UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // ignore
        } catch (IOException e) {
            LOG.warn("Failed to save the local store for " + key, e);
        }
    }

    /**
     * use String.hashCode() to shorten the original key,which is needed
     * on compatible for disk store
     * 
     * @param key
     *            not null
     * @return short key
     * 
     * @throws NullPointerException
     */
    private String shortKey(String key) {
        // The decimal hashCode becomes the store key; for example "abc" has hashCode 96354, giving
        // "96354". Two service keys with equal hash codes share one entry, and a negative hash
        // gives a leading minus sign.
        return String.valueOf(key.hashCode());
    }

    /**
     * clean
     */
    public void clean() {
        // Deletes the directory's contents without closing the open store first.
        File storeDir = new File(SystemPropertiesUtils.getTmpDir()
                + File.separator + path);
        // 清空
        try {
            FileUtils.cleanDirectory(storeDir);
        } catch (IOException e) {
            LOG.warn("Failed to clean store directory", e);
        }
    }

    /**
     * restart
     */
    public void restart() {
        // Closes the current store, then opens a new DiskStore at the same directory and file
        // name.
        close();
        store = new DiskStore(SystemPropertiesUtils.getTmpDir()
                + File.separator + path, fileName);

    }

    /**
     * close
     */
    public void close() {
        try {
            store.close();
        } catch (IOException e) {
            // Only the message is logged; the exception itself is not passed to the logger.
            LOG.warn("Failed to close disk store");
        }
    }
}
