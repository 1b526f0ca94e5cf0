package com.baidu.fengchao.ether.api;

/**
 * Listener for configuration changes; the TYPE_ constants name the three kinds of change it
 * receives.
 */
public interface ChangedCallBack {

	String TYPE_NORMARL = "normal";
	
	String TYPE_BYTES = "bytes";

	String TYPE_FOLDER = "folder";

	/**
	 * 读取配置文件内容，发生变化后，调用的方法
	 * 
	 * @param content
	 */
	void fileChanged(String content);

	/**
	 * 配置文件的原始字节发生变化后，调用的方法
	 * 
	 * @param rawValue
	 */
	void fileChanged(byte[] rawValue);

	/**
	 * 当前Folder发生变化后，调用的方法
	 * 
	 * @param value
	 */
	void folderChanged(Object[] value);

	String getType();
}
