/*
 * Typed read access to named configuration values and folder maps. IdRouter picks an
 * implementation by name through ExtensionLocator and reads its rule maps with getFolderMap.
 */
package com.baidu.fengchao.stargate.common.config;

import java.util.Map;

public interface SysConfig {
    
    String getString(String name);
    
    String getString(String name, String defaultValue);
    
    int getInt(String name, int defaultValue);

    int getInt(String name);
    
    long getLong(String name, long defaultValue);

    long getLong(String name);
    
    boolean getBoolean(String name, boolean defaultValue);

    boolean getBoolean(String name);
    
    Map<String, String> getFolderMap(String folderName);

}
