/*
 * Builds a chain of Filter wrappers around a Requestor from a merged list of filter names. Each
 * wrapper sends request through its filter, passing the next link and a FilterCallback. All other
 * methods of a wrapper go straight to the original requestor.
 */
package com.baidu.fengchao.stargate.remoting.core;

import com.baidu.fengchao.stargate.common.Callback;
import com.baidu.fengchao.stargate.common.Request;
import com.baidu.fengchao.stargate.common.Requestor;
import com.baidu.fengchao.stargate.common.Response;
import com.baidu.fengchao.stargate.common.URI;
import com.baidu.fengchao.stargate.common.exceptions.StarException;
import com.baidu.fengchao.stargate.common.ext.ExtensionLocator;
import com.baidu.fengchao.stargate.common.utils.ConfigUtils;
import com.baidu.fengchao.stargate.remoting.Filter;

import java.util.ArrayList;
import java.util.List;

/**
 * 构造Filter chain.
 *
 */
public class FilterManager {
    /**
     * 构造Filter chain.
     *
     *
     * @param requestor
     * @param config
     * @param defaults
     * @return
     */
    public static <T> Requestor<T> buildRequestorChain(final Requestor<T> requestor, String config, String defaults) {
        List<String> names = ConfigUtils.mergeValues(Filter.class, config, defaults);

        Requestor<T> last = requestor;
        List<Filter> filters = new ArrayList<Filter>();
        // Names with no registered Filter extension are skipped without error; if none match, the
        // requestor is returned unchanged.
        for (String name : names) {
            if (ExtensionLocator.getInstance(Filter.class).hasExtension(name)) {
                filters.add(ExtensionLocator.getInstance(Filter.class).getExtension(name));
            }
        }
        if (filters.size() > 0) {
            // Wrapping from the last filter backwards makes the first name the outermost link: for
            // names [a, b], a call enters a, which is given b's wrapper as next, and b is given
            // the original requestor.
            for (int i = filters.size() - 1; i >= 0; i--) {
                final Filter filter = filters.get(i);
                final Requestor<T> next = last;

                last = new Requestor<T>() {
                    public Class<T> getInterface() {
                        return requestor.getInterface();
                    }

                    public URI getUri() {
                        return requestor.getUri();
                    }

                    public boolean isAvailable() {
                        return requestor.isAvailable();
                    }

                    public void destroy() {
                    	requestor.destroy();
                    }

                    public String toString() {
                        return requestor.toString();
                    }

                    public void request(Request request, Callback<Response> callback) throws StarException {
                            // The filter receives its successor as next, together with a callback
                            // that notifies this filter before the caller's callback.
                            filter.request(next, request, new FilterCallback(callback, filter));
                    }
                };
            }
        }
        return last;
    }
}
