/*
 * Serializable error entry of an RPC response: a numeric code, a message, detail content and the
 * position of the value that failed.
 */
package com.baidu.fengchao.sun.base;

import java.io.Serializable;

/**
 * 基础对象说明: 返回错误信息.
 */
public class BaseResponseErrors implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 错误代码. */
	private int code;

	/** 错误信息. */
	private String message;

	/** 具体错误内容. */
	private String content;

	/** 错误位置. */
	private String position;

	/**
	 * Codes seen in the tests include 2 for bad parameter JSON, 3 for a system error, 4 for an
	 * unknown service and 5 for an unknown method.
	 */
	public final int getCode() {
		return code;
	}

	public final void setCode(int code) {
		this.code = code;
	}

	public final String getMessage() {
		return message;
	}

	public final void setMessage(String message) {
		this.message = message;
	}

	public final String getContent() {
		return content;
	}

	public final void setContent(String content) {
		this.content = content;
	}

	/**
	 * A path such as _sys, _user or _params.a[1].v[2], naming where in the request the error lies.
	 */
	public final String getPosition() {
		return position;
	}

	public final void setPosition(String position) {
		this.position = position;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "BaseResponseErrors [code=" + code + ", message=" + message
				+ ", content=" + content + ", position=" + position + "]";
	}

}
