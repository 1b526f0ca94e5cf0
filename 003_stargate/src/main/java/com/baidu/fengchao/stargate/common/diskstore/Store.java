package com.baidu.fengchao.stargate.common.diskstore;

import java.io.IOException;

/**
 * A small persistent key/value store of byte values.
 */
public interface Store {

    /**
     * @return the value, or null when the key is not stored
     */
    byte[] get(String key) throws IOException;

    /**
     * Stores a new key.
     *
     * @throws IOException also when the key is already stored
     */
    void add(String key, byte[] value) throws IOException;

    /**
     * Replaces the value of a stored key.
     *
     * @throws IOException also when the key is not stored
     */
    void update(String key, byte[] value) throws IOException;

    /**
     * Releases what the store holds in memory; it reads the file again when used later.
     */
    void close() throws IOException;
}
