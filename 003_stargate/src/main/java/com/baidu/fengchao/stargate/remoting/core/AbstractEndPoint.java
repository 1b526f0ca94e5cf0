package com.baidu.fengchao.stargate.remoting.core;

import com.baidu.fengchao.stargate.remoting.EndPoint;

/**
 * @see EndPoint
 */
public abstract class AbstractEndPoint implements EndPoint {

}
