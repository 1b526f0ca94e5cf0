package com.baidu.fengchao.stargate.registry;

import com.baidu.fengchao.stargate.common.URI;

/**
 * Builds the Registry whose address and settings come from the given registry URI.
 */
public interface RegistryFactory {
    /**
     * create a  uri Registry
     * 
     * @param uri
     * @return the registry
     */
    Registry getRegistry(URI uri);
}
