package com.baidu.fengchao.sun.base;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/**
 * 基础对象说明: 返回信息.
 */
public class BaseResponse<D extends Serializable> implements Serializable {

	private static final long serialVersionUID = 1L;

	public final static Class BASE_CLASS = BaseResponse.class;
	
	/** 数据. */
	private D[] data;
	
	/** 错误. */
	private List<BaseResponseErrors> errors;
	
	/** 操作选项. */
	private BaseResponseOptions options; 

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Arrays.toString prints "null" for a null data array instead of throwing.
		return "BaseResponse [data=" + Arrays.toString(data) + ", errors="
				+ errors + ", options=" + options + "]";
	}
	
	/**
	 * Gets the data.
	 *
	 * @return the data
	 */
	public final D[] getData() {
		// Returns the stored array itself, not a copy, so changes to it show in this response.
		return data;
	}

	/**
	 * Sets the data.
	 *
	 * @param data the new data
	 */
	public final void setData(D[] data) {
		// Keeps the reference given; a later change to the caller's array shows here.
		this.data = data;
	}

	/**
	 * Gets the errors.
	 *
	 * @return the errors
	 */
	public final List<BaseResponseErrors> getErrors() {
		return errors;
	}

	/**
	 * Sets the errors.
	 *
	 * @param errors the new errors
	 */
	public final void setErrors(List<BaseResponseErrors> errors) {
		this.errors = errors;
	}

	/**
	 * Gets the options.
	 *
	 * @return the options
	 */
	public final BaseResponseOptions getOptions() {
		return options;
	}

	/**
	 * Sets the options.
	 *
	 * @param options the new options
	 */
	public final void setOptions(BaseResponseOptions options) {
		this.options = options;
	}
	
}
