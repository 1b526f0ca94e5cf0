package com.baidu.fengchao.sun.base;

import java.io.Serializable;

/**
 * 基础对象说明: 返回成功信息.
 */
public class BaseResponseOptions implements Serializable {

	/**
	 * 操作对象总数量.
	 */
	private int total;
	
	/**
	 * 成功结果数量.
	 */
	private int success;

	/**
	 * Instantiates a new base response options.
	 */
	public BaseResponseOptions() {
	}
	
	/**
	 * Instantiates a new base response options.
	 *
	 * @param total the total
	 * @param success the success
	 */
	public BaseResponseOptions(int total, int success) {
		super();
		// Both counts are stored as given; no range check ties success to total.
		this.total = total;
		this.success = success;
	}

	/**
	 * Gets the total.
	 *
	 * @return the total
	 */
	public final int getTotal() {
		return total;
	}

	/**
	 * Sets the total.
	 *
	 * @param total the new total
	 */
	public final void setTotal(int total) {
		this.total = total;
	}

	/**
	 * Gets the success.
	 *
	 * @return the success
	 */
	public final int getSuccess() {
		return success;
	}

	/**
	 * Sets the success.
	 *
	 * @param success the new success
	 */
	public final void setSuccess(int success) {
		this.success = success;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// The mount API's error responses print here as total=0, success=1.
		return "BaseResponseOptions [total=" + total + ", success=" + success
				+ "]";
	}
	
}
