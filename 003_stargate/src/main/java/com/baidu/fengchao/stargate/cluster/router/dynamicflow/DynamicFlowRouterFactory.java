/*
 * Builds a fresh DynamicFlowRouter from each URI it is given, with no caching, so each call yields
 * its own router with its own priority.
 */
package com.baidu.fengchao.stargate.cluster.router.dynamicflow;

import com.baidu.fengchao.stargate.cluster.Router;
import com.baidu.fengchao.stargate.cluster.RouterFactory;
import com.baidu.fengchao.stargate.common.URI;

public class DynamicFlowRouterFactory implements RouterFactory{

	public Router getRouter(URI uri) {
		return new DynamicFlowRouter(uri);
	}

}
