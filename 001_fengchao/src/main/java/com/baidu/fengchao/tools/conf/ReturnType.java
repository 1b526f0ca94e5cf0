/*
 * Two-way choice between a single-element result and an array result.
 */
package com.baidu.fengchao.tools.conf;

/**
 * mount 类接受到搜索例如index后，希望是得到一个元素然后进行排序，或者希望得到一个集合
 *
 */
public enum ReturnType {
	ELEMENT, ARRAY
}
