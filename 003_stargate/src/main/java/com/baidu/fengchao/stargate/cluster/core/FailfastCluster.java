/*
 * Cluster that wraps each directory in a new FailfastClusterRequestor, which sends each request
 * once to one chosen provider.
 */
package com.baidu.fengchao.stargate.cluster.core;

import com.baidu.fengchao.stargate.cluster.Cluster;
import com.baidu.fengchao.stargate.cluster.Directory;
import com.baidu.fengchao.stargate.common.Requestor;
import com.baidu.fengchao.stargate.common.exceptions.StarException;

/**
 * 快速失败集群，默认的集群方式
 */
public class FailfastCluster implements Cluster {

	public <T> Requestor<T> merge(Directory<T> directory) throws StarException {
		return new FailfastClusterRequestor<T>(directory);
	}
}
