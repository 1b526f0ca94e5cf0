package com.baidu.fengchao.stargate.cluster;

import com.baidu.fengchao.stargate.common.Requestor;
import com.baidu.fengchao.stargate.common.exceptions.StarException;

/**
 * 集群容错策略：把一个目录中的多个Requestor合并成一个Requestor
 */
public interface Cluster {

	<T> Requestor<T> merge(Directory<T> directory) throws StarException;
}
