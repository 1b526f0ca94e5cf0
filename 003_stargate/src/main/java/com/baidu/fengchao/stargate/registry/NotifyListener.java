package com.baidu.fengchao.stargate.registry;

import com.github.zookee.core.IZkNodeListener;

/**
 * Zookeeper节点变化监听
 */
public interface NotifyListener extends IZkNodeListener {
}
