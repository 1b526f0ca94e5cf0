package com.baidu.fengchao.stargate.common.utils;

import java.io.File;
import java.io.IOException;

/**
 * File helpers.
 */
public class FileUtils {

    /**
     * Deletes everything below the directory and keeps the directory itself. A missing directory
     * is left as it is.
     *
     * @throws IOException when something cannot be deleted
     */
    public static void cleanDirectory(File directory) throws IOException {
        if (!directory.exists()) {
            return;
        }
        if (!directory.isDirectory()) {
            throw new IOException(directory + " is not a directory");
        }
        File[] files = directory.listFiles();
        if (files == null) {
            throw new IOException("Failed to list " + directory);
        }
        for (File file : files) {
            if (file.isDirectory()) {
                cleanDirectory(file);
            }
            if (!file.delete() && file.exists()) {
                throw new IOException("Failed to delete " + file);
            }
        }
    }
}
