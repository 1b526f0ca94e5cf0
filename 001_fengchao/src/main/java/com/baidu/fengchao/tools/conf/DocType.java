/*
 * Documentation formats that makeDoc accepts; only XML produces a file.
 */
package com.baidu.fengchao.tools.conf;

public enum DocType {
	XML,TXT,HTML
}
