package com.baidu.fengchao.stargate.cluster;

import com.baidu.fengchao.stargate.common.URI;

/**
 * Builds the Router named by the "router" parameter of a client URI.
 */
public interface RouterFactory {

	Router getRouter(URI uri);
}
