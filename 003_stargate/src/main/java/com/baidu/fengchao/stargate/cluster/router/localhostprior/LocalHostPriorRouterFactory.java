/*
 * Creates a new LocalHostPriorRouter for each given URI; that URI's "priority" parameter sets the
 * router's ordering.
 */
package com.baidu.fengchao.stargate.cluster.router.localhostprior;

import com.baidu.fengchao.stargate.cluster.Router;
import com.baidu.fengchao.stargate.cluster.RouterFactory;
import com.baidu.fengchao.stargate.common.URI;

public class LocalHostPriorRouterFactory implements RouterFactory {

	public Router getRouter(URI uri) {
		return new LocalHostPriorRouter(uri);
	}

}
