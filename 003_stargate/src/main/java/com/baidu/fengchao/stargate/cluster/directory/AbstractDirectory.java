/*
 * Base for directories of requestors tied to a URI: list takes the raw requestors from the
 * subclass's doList and passes them through each router in turn, each router's output feeding the
 * next. Routers are built in the constructor from the URI's "router" parameter, adding at most one
 * per call, looked up as a RouterFactory extension of that name. Once destroyed, list throws
 * StarException.
 */
package com.baidu.fengchao.stargate.cluster.directory;

import com.baidu.fengchao.stargate.cluster.Directory;
import com.baidu.fengchao.stargate.cluster.Router;
import com.baidu.fengchao.stargate.cluster.RouterFactory;
import com.baidu.fengchao.stargate.common.Request;
import com.baidu.fengchao.stargate.common.Requestor;
import com.baidu.fengchao.stargate.common.URI;
import com.baidu.fengchao.stargate.common.exceptions.StarException;
import com.baidu.fengchao.stargate.common.ext.ExtensionLocator;
import com.baidu.fengchao.stargate.common.utils.Assert;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractDirectory<T> implements Directory<T> {
	private final URI uri;

	protected volatile boolean destroyed = false;

	protected volatile List<Router> routers;

	public AbstractDirectory(URI uri) {
		Assert.notNull(uri);
		this.uri = uri;
		// Runs during construction, before any subclass fields are assigned.
		buildRouters();
	}

	public List<Requestor<T>> list(Request request) throws StarException {
		if (destroyed) {
			throw new StarException("Directory already destroyed. uri: " + getUri());
		}
		List<Requestor<T>> requestors = doList(request);
		for (Router router : routers) {
			// 通过路由层提供的路由服务来预处理请求
			requestors = router.route(requestors, getUri(), request);
		}
		return requestors;
	}

	protected void buildRouters() {
		// Starts from a copy of the current routers, empty on first call, so calling again appends
		// rather than replaces.
		routers = routers == null ? new ArrayList<Router>() : new ArrayList<Router>(routers);
		String routerkey = uri.getParameter("router");
		// A missing or empty "router" parameter adds no router, and list returns doList's result
		// unchanged.
		if (routerkey != null && routerkey.length() > 0) {
			RouterFactory routerFactory = ExtensionLocator.getInstance(RouterFactory.class)
					.getExtension(routerkey);
			routers.add(routerFactory.getRouter(uri));
		}
	}

	public URI getUri() {
		return uri;
	}

	/**
	 * 返回尚未经过路由筛选的系统列表
	 * 
	 * @param request
	 * @return 待路由筛选的系统列表
	 * @throws StarException
	 * 
	 */
	protected abstract List<Requestor<T>> doList(Request request) throws StarException;

	public void destroy() {
		destroyed = true;
	}
}
