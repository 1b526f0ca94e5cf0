/*
 * Stand-in for the outside com.github.zookee ZooKeeper client library, written from its callers.
 */
package com.github.zookee.utils;

/**
 * ZooKeeper path helpers.
 */
public class ZkUtils {

    /**
     * Joins the parts into one absolute path with single slashes, e.g. ("a/", "/b", "c") gives
     * "/a/b/c"; null and empty parts are skipped and no parts give "/".
     */
    public static String joinZNode(String... parts) {
        StringBuilder path = new StringBuilder();
        if (parts != null) {
            for (String part : parts) {
                if (part == null) {
                    continue;
                }
                for (String name : part.split("/")) {
                    if (name.length() > 0) {
                        path.append('/').append(name);
                    }
                }
            }
        }
        return path.length() == 0 ? "/" : path.toString();
    }
}
