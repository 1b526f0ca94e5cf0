/*
 * Prefers requestors on this machine: route keeps those whose URI host equals the local IP from
 * NetUtils. It returns the full list when none match or when anything throws. Routers are ordered
 * by the "priority" URI parameter through compareTo.
 */
package com.baidu.fengchao.stargate.cluster.router.localhostprior;

import com.baidu.fengchao.stargate.cluster.Router;
import com.baidu.fengchao.stargate.common.Request;
import com.baidu.fengchao.stargate.common.Requestor;
import com.baidu.fengchao.stargate.common.URI;
import com.baidu.fengchao.stargate.common.utils.NetUtils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 尽量本地调用
 */
public class LocalHostPriorRouter implements Router {

    private final int priority;

    private static final Logger LOG = LoggerFactory.getLogger(LocalHostPriorRouter.class);

    private final URI routerUri;

    /**
     * Null and other router classes rank lower; equal priorities give -1, so the result is never
     * 0.
     */
    public int compareTo(Router o) {
        if (o == null || o.getClass() != LocalHostPriorRouter.class) {
            return 1;
        }
        LocalHostPriorRouter c = (LocalHostPriorRouter) o;
        return this.priority > c.priority ? 1 : -1;
    }

    public LocalHostPriorRouter(URI uri) {
        this.routerUri = uri;
        this.priority = uri.getParameter("priority", 0);
    }

    public URI getUri() {
        return routerUri;
    }

    public <T> List<Requestor<T>> route(List<Requestor<T>> requestors,
                                        URI clientUri, Request request) {
        if(requestors == null || requestors.size() == 0) {
            return requestors;
        }
        try {
            List<Requestor<T>> result = new ArrayList<Requestor<T>>();
            for (Requestor<T> requestor : requestors) {
                // The local IP is fetched again for each requestor and compared as exact text, so
                // a URI that names the host rather than its IP does not match.
                if(NetUtils.getLocalHostIP().equals(requestor.getUri().getHost())) {
                    result.add(requestor);
                }
            }
            // Returning the input keeps calls flowing to remote hosts when no local one exists.
            if(result.size() <= 0) {
                return requestors;
            } else {
                return result;
            }
        } catch (Throwable t) {
            LOG.warn("Failed to execute LocalHostPrior router rule: " + getUri()
                    + ", urls: " + requestors + ", cause: " + t.getMessage(), t);
            return requestors;
        }
    }
}
