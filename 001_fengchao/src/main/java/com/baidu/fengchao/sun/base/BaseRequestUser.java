package com.baidu.fengchao.sun.base;

import java.io.Serializable;

/**
 * 基础对象说明: 接口调用请求参数-用户身份信息.
 */
public class BaseRequestUser implements Serializable {

	/**
	 * Changing this value stops instances serialized under the old value from deserializing.
	 */
	private static final long serialVersionUID = 3055301945984910581L;

	/**
	 * 对象用户标识(用于记录操作对象用户).
	 */
	private long opUser;
	
	/**
	 * 对象数据用户标识(用于记录操作数据用户).
	 */
	private long dataUser;

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// This text is what the mount API writes to its info log for each call.
		return "BaseRequestUser [opUser=" + opUser + ", dataUser=" + dataUser
				+ "]";
	}

	/**
	 * Instantiates a new base request user.
	 */
	public BaseRequestUser() {
	}
	
	/**
	 * Gets the op user.
	 *
	 * @return the op user
	 */
	public final long getOpUser() {
		return opUser;
	}

	/**
	 * Sets the op user.
	 *
	 * @param opUser the new op user
	 */
	public final void setOpUser(long opUser) {
		this.opUser = opUser;
	}

	/**
	 * Instantiates a new base request user.
	 *
	 * @param opUser the op user
	 * @param dataUser the data user
	 */
	public BaseRequestUser(long opUser, long dataUser) {
		super();
		this.opUser = opUser;
		this.dataUser = dataUser;
	}

	/**
	 * Gets the data user.
	 *
	 * @return the data user
	 */
	public final long getDataUser() {
		return dataUser;
	}

	/**
	 * Sets the data user.
	 *
	 * @param dataUser the new data user
	 */
	public final void setDataUser(long dataUser) {
		this.dataUser = dataUser;
	}
	
}
