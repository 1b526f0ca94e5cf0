/*
 * Wraps a response callback so the filter sees every result or error first, after which the
 * wrapped callback gets the same value.
 */
package com.baidu.fengchao.stargate.remoting.core;

import com.baidu.fengchao.stargate.common.Callback;
import com.baidu.fengchao.stargate.common.Response;
import com.baidu.fengchao.stargate.remoting.Filter;

/**
 * 先通知Filter，再把结果交给被包装的Callback.
 *
 */
public class FilterCallback implements Callback<Response> {
    // 被包装的Callback。
    private final Callback<Response> callback;

    private final Filter filter;

    public FilterCallback(Callback<Response> callback, Filter filter) {
        this.callback = callback;
        this.filter = filter;
    }

    public void handleResult(final Response response) {
    	filter.handleResult(response);
    	// A null wrapped callback is allowed: the filter is still notified and nothing more
    	// happens.
    	if(callback != null)
    		callback.handleResult(response);
    }

    public void handleError(final Throwable error) {
    	filter.handleError(error);
    	if(callback != null)
    		callback.handleError(error);
    }

}
