package com.baidu.fengchao.sun.base;

import java.io.Serializable;

/**
 * 基础对象说明: 接口调用请求参数-服务参数.
 */
public class BaseRequestParams implements Serializable {
	
	/** 数据序号. */
	private transient int idx;

	/**
	 * @return the idx
	 */
	public int getIdx() {
		// idx is transient, so it is not serialized and a deserialized copy reads 0.
		return idx;
	}

	/**
	 * @param idx the idx to set
	 */
	public void setIdx(int idx) {
		this.idx = idx;
	}

	
}
