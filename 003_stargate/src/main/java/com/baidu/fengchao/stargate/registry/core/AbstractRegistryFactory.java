package com.baidu.fengchao.stargate.registry.core;

import com.baidu.fengchao.stargate.common.URI;
import com.baidu.fengchao.stargate.registry.Registry;
import com.baidu.fengchao.stargate.registry.RegistryFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RegistryFactory base: one registry per registry address, shared by every factory
 */
public abstract class AbstractRegistryFactory implements RegistryFactory {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractRegistryFactory.class);

    /** registry address -> registry */
    private static final Map<String, Registry> REGISTRIES = new HashMap<String, Registry>();

    /**
     * all registries created so far
     * 
     * @return a copy of the registries
     */
    public static Collection<Registry> getRegistries() {
        synchronized (REGISTRIES) {
            return new ArrayList<Registry>(REGISTRIES.values());
        }
    }

    /**
     * destroy all registries; a later getRegistry creates a new one
     */
    public static void destroyAll() {
        synchronized (REGISTRIES) {
            for (Registry registry : REGISTRIES.values()) {
                try {
                    registry.destroy();
                } catch (Throwable t) {
                    LOG.warn("destroy registry error. uri:" + registry.getUri(), t);
                }
            }
            REGISTRIES.clear();
        }
    }

    @Override
    public Registry getRegistry(URI uri) {
        String key = uri.toIdentityString();
        synchronized (REGISTRIES) {
            Registry registry = REGISTRIES.get(key);
            if (registry == null) {
                registry = createRegistry(uri);
                REGISTRIES.put(key, registry);
            }
            return registry;
        }
    }

    /**
     * create a registry connected to the uri
     * 
     * @param uri
     * @return the registry
     */
    public abstract Registry createRegistry(URI uri);
}
