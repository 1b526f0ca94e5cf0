package com.baidu.fengchao.tools.api.common;

import java.io.Serializable;

/**
 * 通用调用-通用返回Response.
 */
public class CommonResponse implements Serializable {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = -3667614825723332732L;

	/** The response data. */
	private String responseData;

	/**
	 * Gets the response data.
	 * 
	 * @return the response data
	 */
	public final String getResponseData() {
		// Holds the JSON text written by the mount API, either data[0] alone or the whole data
		// array, depending on the method's return type.
		return responseData;
	}

	/**
	 * Sets the response data.
	 * 
	 * @param responseData
	 *            the new response data
	 */
	public final void setResponseData(String responseData) {
		this.responseData = responseData;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "CommonResponse [responseData=" + responseData + "]";
	}

}
