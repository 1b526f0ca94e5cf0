/*
 * Element names used to build the service documentation XML: the API root, SERVICE, METHODS,
 * METHOD with INPUT and OUTPUT, map KEY and VALUE parts, and ARRAY.
 */
package com.baidu.fengchao.tools.conf;

public class DocConstant {
	public static final String API = "API";
	public static final String SERVICE = "SERVICE";
	public static final String METHODS = "METHODS";
	public static final String METHOD = "METHOD";
	public static final String INPUT = "INPUT";
	public static final String OUTPUT = "OUTPUT";
	public static final String KEY = "KEY";
	public static final String VALUE = "VALUE";
	public static final String ARRAY = "ARRAY";
}
