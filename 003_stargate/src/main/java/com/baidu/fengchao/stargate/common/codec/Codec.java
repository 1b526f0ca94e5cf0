/*
 * Converts messages of a given class to and from byte arrays.
 */
package com.baidu.fengchao.stargate.common.codec;

public interface Codec {
    
    <T> T decode(Class<T> clazz, byte[] buffer) throws Exception;
    
    <T> byte[] encode(Class<T> clazz, T message) throws Exception;

}
