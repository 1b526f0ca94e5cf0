/*
 * A Map that also carries a name and a maximum lifetime setting.
 */
package com.baidu.fengchao.stargate.common.cache;

import java.util.Map;

public interface Cache<K, V> extends Map<K, V> {
    
    String getName();
    
    void setName(String name);
    
    long getMaxLifetime();
    
    void setMaxLifetime(long maxLifetime);

}
