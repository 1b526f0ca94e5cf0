package com.baidu.fengchao.stargate.registry;

import com.baidu.fengchao.stargate.common.URI;

import java.util.List;

/**
 * Registry service
 */
public interface Registry {
    /**
     * register service to remote server
     * 
     * @param uri
     */
    void register(URI uri);

    /**
     * unregister service to remote server
     * 
     * @param uri
     */
    void unregister(URI uri);

    /**
     * subscribe service on remote server
     * 
     * @param uri
     * @param listener
     */
    void subscribe(URI uri, NotifyListener listener);

    /**
     * unsubscribe service on remote server
     * 
     * @param uri
     * @param listener
     */
    void unsubscribe(URI uri, NotifyListener listener);

    /**
     * search service from remote server
     * 
     * @param uri
     * @return requestor uri list
     */
    List<URI> lookup(URI uri);

    /**
     * search requestor service from file
     * 
     * @param uri
     * @return requestor uri list
     */
    List<URI> localLookup(URI uri);

    /**
     * save requestor uris to local store
     * 
     * @param key
     * @param requestorUris
     */
    void updateLocal(String key, List<URI> requestorUris);

    /**
     * get register uri
     * 
     * @return register uri
     */
    URI getUri();

    /**
     * check is available to register server
     * 
     * @return true or false
     */
    boolean isAvailable();

    /**
     * release all resource
     */
    void destroy();

    /**
     * search all service
     * 
     * @param username
     * @param password
     * @return all services
     */
    List<String> lookupAll(String username, String password);

    /**
     * search service instances by service key
     * 
     * @param serviceKey
     * @param username
     * @param password
     * @return service instance urls
     */
    List<URI> lookup(String serviceKey, String username, String password);
}
