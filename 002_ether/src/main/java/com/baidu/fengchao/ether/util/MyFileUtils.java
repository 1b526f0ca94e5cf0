package com.baidu.fengchao.ether.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

/**
 * File helpers for the local cache.
 */
public class MyFileUtils {

    /**
     * Creates dir and its parents when missing.
     *
     * @throws IllegalStateException when dir is a file or cannot be created
     */
    public static void ensureDirectory(File dir) {
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
            throw new IllegalStateException("cannot create directory " + dir.getAbsolutePath());
        }
    }

    public static byte[] readFileToByteArray(File file) throws IOException {
        long len = file.length();
        if (len > Integer.MAX_VALUE) {
            throw new IOException("file too large: " + file);
        }
        byte[] buf = new byte[(int) len];
        InputStream in = new FileInputStream(file);
        try {
            int off = 0;
            while (off < buf.length) {
                int n = in.read(buf, off, buf.length - off);
                if (n < 0) {
                    throw new IOException("unexpected end of file: " + file);
                }
                off += n;
            }
        } finally {
            in.close();
        }
        return buf;
    }

    /**
     * Adds every file below dir (at any depth) to files; directories themselves are not added.
     */
    public static void getAllFile(File dir, Set<File> files) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File f : children) {
            if (f.isDirectory()) {
                getAllFile(f, files);
            } else {
                files.add(f);
            }
        }
    }
}
