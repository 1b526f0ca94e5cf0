/*
 * Serializable options argument of the RPC methods, passed after the user and the input; it holds
 * no instance state.
 */
package com.baidu.fengchao.sun.base;

import java.io.Serializable;

/**
 * 基础对象说明: 接口调用请求参数-操作选项.
 */
public class BaseRequestOptions implements Serializable {

	private static final long serialVersionUID = 1L;

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "BaseRequestOptions []";
	}

}
