/*
 * Rebuilds the in-memory (L2) cache from the on-disk (L3) copy of one app's configuration under
 * localCacheDir/appName. operate reads two levels: each subdirectory holds files, and entries
 * starting with "folder_" are directories whose files are kept together. operateNodePath instead
 * walks the whole tree and keys each file by its relative path. Both merge shard files into one
 * entry through addData and return a Level2CacheHolder. A read or decode failure is logged and
 * rethrown as ErrorConfDataException.
 */
package com.baidu.fengchao.ether.operations;

import com.baidu.fengchao.ether.constant.EtherConstants;
import com.baidu.fengchao.ether.dto.Level2CacheHolder;
import com.baidu.fengchao.ether.exception.ErrorConfDataException;
import com.baidu.fengchao.ether.util.MyFileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class ChunkMemoryCacheRefreshOperation implements Operation<Level2CacheHolder> {
    private static Logger log =
            Logger.getLogger(ChunkMemoryCacheRefreshOperation.class);

    private String appName;
    private String localCacheDir;
    /**
     * Matches names ending in ".shard" plus digits; group 1 is the name without that suffix, e.g.
     * "db.conf.shard3" gives "db.conf".
     */
    private static Pattern shardFilePattern = Pattern.compile("(.+)\\.shard\\d+$");

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setLocalCacheDir(String localCacheDir) {
        this.localCacheDir = localCacheDir;
    }

    public Level2CacheHolder operate() throws Throwable {
        String appdir = localCacheDir + File.separator + appName;
        File appdirFile = new File(appdir);
        // Each child of the app directory is treated as a directory of config files; listFiles
        // gives no fixed order among them.
        File[] catas = appdirFile.listFiles();

        Map<String, byte[]> res = new LinkedHashMap<String, byte[]>();
        Map<String, Object[]> resPlus =
                new LinkedHashMap<String, Object[]>();
        // Shared across all subdirectories, so a file name present in two of them is appended
        // through addData, not replaced.
        Map<String, byte[]> rawRes = new LinkedHashMap<String, byte[]>();

        for (File cataf : catas) {
            File[] fs = cataf.listFiles();

            // The TreeMap orders entries by name, so shards of one file are appended in name order
            // within a subdirectory.
            Map<String, File> commonFileMap = new TreeMap<String, File>();
            for (File commonFile : fs) {
                commonFileMap.put(commonFile.getName(), commonFile);
            }
            for (String fileName : commonFileMap.keySet()) {
                try {
                    File commonFile = commonFileMap.get(fileName);
                    if (fileName.startsWith("folder_")) {
                        File[] files = commonFile.listFiles();
                        Map<String, File> sortedFolderFileMap = new TreeMap<String, File>();
                        for (File singleF : files) {
                            sortedFolderFileMap.put(singleF.getName(), singleF);
                        }
                        // A separate map per folder keeps folder files apart from top-level files
                        // and from other folders.
                        Map<String, byte[]> rawFolderData = new LinkedHashMap<String, byte[]>();
                        for (String fname : sortedFolderFileMap.keySet()) {
                            File idsFile = sortedFolderFileMap.get(fname);
                            byte[] buffer = MyFileUtils.readFileToByteArray(idsFile);
                            addData(rawFolderData, buffer, fname);
                        }
                        List<String> content = new ArrayList<String>();
                        for (byte[] value : rawFolderData.values()) {
                            content.add(new String(value, EtherConstants.CHARSET));
                        }
                        // Stored as {String[] names, String[] contents}, both in the same order,
                        // so index i pairs a name with its decoded text.
                        resPlus.put(fileName,
                                new Object[]{rawFolderData.keySet().toArray(new String[rawFolderData.size()]),
                                        content.toArray(new String[content.size()])});
                        // An empty entry under the folder name lets "folder" listeners be matched
                        // on refresh; parsing skips it.
                        rawRes.put(fileName, new byte[0]);
                    } else {
                        log.info(
                                "load file from l3(disk) to l2cache(memory java String), filename="
                                        + commonFile);
                        byte[] buffer = MyFileUtils.readFileToByteArray(commonFile);
                        addData(rawRes, buffer, fileName);
                    }
                } catch (Exception e) {
                    // The original exception is only logged; the one thrown carries just a
                    // message.
                    log.info(
                            "refresh l2 cache failed, error read and decode local files, e="
                                    + e, e);
                    throw new ErrorConfDataException(
                            "refresh l2 cache failed,Error happens when reading or decoding local files");
                }
            }
        }
        for (String k : rawRes.keySet()) {
            byte[] value = rawRes.get(k);
            res.put(k, value);
        }

        Level2CacheHolder holder = new Level2CacheHolder();
        holder.setLevel2Cache(res);
        holder.setLevel2CacheForIdFolder(resPlus);

        return holder;
    }

    public Level2CacheHolder operateNodePath() throws Throwable {
        String appdir = localCacheDir + File.separator + appName;
        File appdirFile = new File(appdir);

        Map<String, byte[]> result = new LinkedHashMap<String, byte[]>();
        // Sorted by name, so the shards of one file are joined in order.
        Set<File> files = new TreeSet<File>();

        MyFileUtils.getAllFile(appdirFile, files);
        if (files.size() > 0) {
            for (File file : files) {
                try {
                    log.info(
                            "load file from l3(disk) to l2cache(memory java String), filename="
                                    + file);
                    byte[] buffer = MyFileUtils.readFileToByteArray(file);

                    // Keeps the path relative to the app directory with "/" separators:
                    // localCacheDir "/l3", appName "foo" and file "/l3/foo/a/b.conf.shard1" give
                    // "/a/b.conf.shard1", which addData stores under "/a/b.conf".
                    String filePath = file.getAbsolutePath().substring(appdirFile.getAbsolutePath().length());
                    filePath = filePath.replace(File.separator, EtherConstants.ZK_PATH_SEPARATOR);
                    addData(result, buffer, filePath);
                } catch (Exception e) {
                    log.info(
                            "refresh l2 cache failed, error read and decode local files, e="
                                    + e, e);

                    throw new ErrorConfDataException(
                            "refresh l2 cache failed,Error happens when reading or decoding local files");
                }
            }
        }

        Level2CacheHolder holder = new Level2CacheHolder();
        holder.setLevel2Cache(result);
        // This path produces no folder data, so the second map is empty rather than null.
        holder.setLevel2CacheForIdFolder(new LinkedHashMap<String, Object[]>());

        return holder;
    }

    // Shard files named "<name>.shardN" are appended, in call order, under "<name>".
    private void addData(Map<String, byte[]> result,
                         byte[] currentBytes, String fname) {
        // A shard name collapses to its base name; any other name is used unchanged.
        Matcher matcher = shardFilePattern.matcher(fname);
        if (matcher.matches()) {
            fname = matcher.group(1);
        }
        if (!result.containsKey(fname)) {
            // The first piece is kept by reference, not copied.
            result.put(fname, currentBytes);
        } else {
            // Copies the old bytes, then the new ones, into a fresh array: a 3-byte entry plus a
            // 2-byte shard gives 5 bytes, old first.
            byte[] newSpace = new byte[result.get(fname).length
                    + currentBytes.length];
            System.arraycopy(result.get(fname), 0, newSpace, 0,
                    result.get(fname).length);
            System.arraycopy(currentBytes, 0, newSpace, result.get(fname).length,
                    currentBytes.length);
            result.put(fname, newSpace);
        }
    }

}
