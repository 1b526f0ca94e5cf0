/*
 * Narrows requestors by cluster tag: major and minor tags come from the current RpcContext and are
 * compared with each requestor's "router.cluster.tag" URI parameter. Requestors matching minor
 * win, otherwise those matching major; when none match or matching throws, the full list comes
 * back, so routing never yields an empty list from a non-empty one.
 */
package com.baidu.fengchao.stargate.cluster.router.dynamicflow;

import com.baidu.fengchao.stargate.cluster.Router;
import com.baidu.fengchao.stargate.common.Request;
import com.baidu.fengchao.stargate.common.Requestor;
import com.baidu.fengchao.stargate.common.URI;
import com.baidu.fengchao.stargate.common.utils.StringUtils;
import com.baidu.fengchao.stargate.remoting.RpcContext;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DynamicFlowRouter implements Router {

	private static final Logger LOG = LoggerFactory.getLogger(DynamicFlowRouter.class);

	private final int priority;

	private final URI routerUri;

	public int compareTo(Router o) {
		// Null or any other router class ranks below this one.
		if (o == null || o.getClass() != DynamicFlowRouter.class) {
			return 1;
		}
		DynamicFlowRouter c = (DynamicFlowRouter) o;
		// Higher priority ranks greater; equal priorities give -1, so the result is never 0.
		return this.priority > c.priority ? 1 : -1;
	}

	public DynamicFlowRouter(URI uri) {
		this.routerUri = uri;
		// Priority defaults to 0 when the URI lacks it.
		this.priority = uri.getParameter("priority", 0);
	}

	public URI getUri() {
		return routerUri;
	}

	public <T> List<Requestor<T>> route(List<Requestor<T>> requestors, URI clientUri, Request request) {
		if (requestors == null || requestors.size() == 0) {
			return requestors;
		}
		String major = RpcContext.getContext().get("router.dynamicflow.majortag");
		String minor = RpcContext.getContext().get("router.dynamicflow.minortag");
		try {
			List<Requestor<T>> result = dynmicSelect(major, minor, requestors);
			if (result.size() <= 0) {
				return requestors;
			}
			return result;
		} catch (Throwable t) {
			LOG.warn("Failed to execute dynamic router rule: " + getUri() + ", urls: " + requestors + ", cause: "
					+ t.getMessage(), t);
		}
		return requestors;
	}

	private <T> List<Requestor<T>> dynmicSelect(String major, String minor, List<Requestor<T>> requestors) {
		List<Requestor<T>> minors = new ArrayList<Requestor<T>>();
		List<Requestor<T>> majors = new ArrayList<Requestor<T>>();

		for (Requestor<T> requestor : requestors) {
			String tag = requestor.getUri().getParameter("router.cluster.tag");
			// Minor is checked first, so a requestor whose tag equals both goes only to minors.
			if(StringUtils.hasText(minor) && minor.equals(tag)){
				minors.add(requestor);
			}
			else if(StringUtils.hasText(major) && major.equals(tag)){
				majors.add(requestor);
			}
		}
		// Example: major "a", minor "b", tags a, b, a returns [b]; with no minor tag set it
		// returns both "a" requestors.
		if (minors.size() > 0) {
			return minors;
		} else {
			return majors;
		}
	}
}
