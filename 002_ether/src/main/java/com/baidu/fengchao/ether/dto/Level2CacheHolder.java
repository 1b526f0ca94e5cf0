/*
 * Carries the two maps built by ChunkMemoryCacheRefreshOperation: file name to merged bytes, and
 * folder name to an Object[] holding parallel String[] file names and String[] contents.
 */
package com.baidu.fengchao.ether.dto;

import java.util.Map;

public class Level2CacheHolder {

    Map<String, byte[]> level2Cache;
    Map<String, Object[]> level2CacheForIdFolder;

    public Map<String, byte[]> getLevel2Cache() {
        return level2Cache;
    }

    public void setLevel2Cache(Map<String, byte[]> level2Cache) {
        this.level2Cache = level2Cache;
    }

    public Map<String, Object[]> getLevel2CacheForIdFolder() {
        return level2CacheForIdFolder;
    }

    public void setLevel2CacheForIdFolder(
            Map<String, Object[]> level2CacheForIdFolder) {
        this.level2CacheForIdFolder = level2CacheForIdFolder;
    }

}
