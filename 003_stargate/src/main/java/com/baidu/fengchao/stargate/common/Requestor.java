/*
 * A callable endpoint for service interface T, addressed by a URI; routers filter lists of these
 * by URI host and parameters.
 */
package com.baidu.fengchao.stargate.common;

import com.baidu.fengchao.stargate.common.exceptions.StarException;

public interface Requestor<T> {
    
    Class<T> getInterface();

    URI getUri();
    
    boolean isAvailable();
    
    void request(Request request, Callback<Response> callback) throws StarException;
    
    void destroy();

}
