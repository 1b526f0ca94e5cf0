/*
 * Serializable request for the generic invoke call. It names a registered service and method and
 * carries the method's input as JSON text.
 */
package com.baidu.fengchao.tools.api.common;

import java.io.Serializable;

/**
 * 通用调用-通用请求Request.
 */
public class CommonRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 服务名. */
	private String serviceName;

	/** 方法名. */
	private String methodName;

	/** 方法参数(JSON). */
	private String parameterJSON;

	public final String getServiceName() {
		return serviceName;
	}

	public final void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	/**
	 * Matched against the registered method name, which may be the RPCMethod methodName rather
	 * than the Java name, e.g. all for list in MountTest.
	 */
	public final String getMethodName() {
		return methodName;
	}

	public final void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	/**
	 * Deserialized into the method's input type; in MountTest {"a":2,"b":3} gives a=2 and b=3.
	 */
	public final String getParameterJSON() {
		return parameterJSON;
	}

	public final void setParameterJSON(String parameterJSON) {
		this.parameterJSON = parameterJSON;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "CommonRequest [serviceName=" + serviceName + ", methodName="
				+ methodName + ", parameterJSON=" + parameterJSON + "]";
	}

}
