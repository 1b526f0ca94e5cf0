/*
 * Builds a new IdRouter for each router URI; that URI also supplies the router's priority.
 */
package com.baidu.fengchao.stargate.cluster.router.id;

import com.baidu.fengchao.stargate.cluster.Router;
import com.baidu.fengchao.stargate.cluster.RouterFactory;
import com.baidu.fengchao.stargate.common.URI;

public class IdRouterFactory implements RouterFactory {

	public Router getRouter(URI uri) {
		return new IdRouter(uri);
	}

}
