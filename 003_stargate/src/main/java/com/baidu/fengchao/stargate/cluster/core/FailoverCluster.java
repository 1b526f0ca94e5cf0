/*
 * Cluster that wraps each directory in a FailoverClusterRequestor, a new one for every merge call.
 */
package com.baidu.fengchao.stargate.cluster.core;

import com.baidu.fengchao.stargate.cluster.Cluster;
import com.baidu.fengchao.stargate.cluster.Directory;
import com.baidu.fengchao.stargate.common.Requestor;
import com.baidu.fengchao.stargate.common.exceptions.StarException;

/**
 * 失败转移集群：系统异常时换一个节点重试
 */
public class FailoverCluster implements Cluster {

	public <T> Requestor<T> merge(Directory<T> directory) throws StarException {
		return new FailoverClusterRequestor<T>(directory);
	}
}
