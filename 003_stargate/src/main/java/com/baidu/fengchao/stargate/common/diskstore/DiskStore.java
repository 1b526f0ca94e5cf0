/*
 * Keeps string keys with byte-array values in one file under a directory. The first call to any
 * method reads the whole file into a HashMap, and later reads come from memory. Each add or update
 * rewrites the full file through a temporary file that is moved over the old one. All public
 * methods synchronize on the instance, and close only drops the in-memory map, so the next call
 * reads the file again.
 */
package com.baidu.fengchao.stargate.common.diskstore;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

/**
 * Store kept in one file, <code>dir/fileName</code>. The entries are read into memory on first use;
 * every change writes the whole file again through a temporary file that then replaces it, so a
 * reader never sees a half-written file.
 */
public class DiskStore implements Store {

    private final File dir;

    private final File file;

    /**
     * Null until the first load and again after close; every method reaches it through load.
     */
    private Map<String, byte[]> entries;

    public DiskStore(String dir, String fileName) {
        this.dir = new File(dir);
        this.file = new File(dir, fileName);
    }

    @Override
    public synchronized byte[] get(String key) throws IOException {
        // Returns the array held in memory, not a copy.
        return load().get(key);
    }

    @Override
    public synchronized void add(String key, byte[] value) throws IOException {
        if (load().containsKey(key)) {
            throw new IOException("Key already stored: " + key);
        }
        entries.put(key, value);
        save();
    }

    @Override
    public synchronized void update(String key, byte[] value) throws IOException {
        if (!load().containsKey(key)) {
            throw new IOException("Key not stored: " + key);
        }
        entries.put(key, value);
        save();
    }

    @Override
    public synchronized void close() throws IOException {
        entries = null;
    }

    /**
     * File format: entry count, then for each entry its key (modified UTF-8), value length and
     * value bytes.
     */
    private Map<String, byte[]> load() throws IOException {
        if (entries != null) {
            return entries;
        }
        Map<String, byte[]> loaded = new HashMap<String, byte[]>();
        DataInputStream in;
        try {
            in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        } catch (FileNotFoundException e) {
            // A missing file reads as an empty store, and the first add creates the file.
            entries = loaded;
            return entries;
        }
        try {
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String key = in.readUTF();
                byte[] value = new byte[in.readInt()];
                in.readFully(value);
                loaded.put(key, value);
            }
        } catch (EOFException e) {
            // Running out of data before count entries have been read means a cut-off file,
            // reported as an IOException.
            throw new IOException("Truncated store file " + file, e);
        } finally {
            in.close();
        }
        entries = loaded;
        return entries;
    }

    private void save() throws IOException {
        // isDirectory is asked again after mkdirs fails, so a directory created meanwhile by
        // someone else is accepted.
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("Failed to create directory " + dir);
        }
        // The temporary file sits in the same directory, so the move stays on one file system.
        File tmp = File.createTempFile("." + file.getName() + "-", ".tmp", dir);
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)));
        try {
            out.writeInt(entries.size());
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                // writeUTF fails on a key longer than 65535 bytes once encoded.
                out.writeUTF(entry.getKey());
                out.writeInt(entry.getValue().length);
                out.write(entry.getValue());
            }
        } finally {
            out.close();
        }
        try {
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temporary file is already gone and delete does nothing;
            // after a failed move it removes the leftover.
            tmp.delete();
        }
    }
}
