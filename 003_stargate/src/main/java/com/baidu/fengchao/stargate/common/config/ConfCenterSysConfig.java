/*
 * Implements SysConfig on top of a configuration center client. Every typed getter reads a key
 * from one named configuration file, and getFolderMap reads a folder. Both file names are read
 * from system properties, with defaults, when the class loads. The client is created once and
 * shared by all instances.
 */
package com.baidu.fengchao.stargate.common.config;

import com.baidu.fengchao.ether.impl.ConfCenterClientFactory;
import com.baidu.fengchao.ether.impl.ConfCenterClientImpl;
import com.baidu.fengchao.stargate.common.utils.SystemPropertiesUtils;

import java.util.Map;

public class ConfCenterSysConfig implements SysConfig{

	private static String configFile = SystemPropertiesUtils.getSystemProperty(
            "stargate.properties.file", "stargate.properties");
	
	private static String confCenterConfigFile = SystemPropertiesUtils.getSystemProperty(
            "confcenter.properties.file", "confcenter.properties");

	private static ConfCenterClientImpl CONFCENTER_CLIENT = (ConfCenterClientImpl) ConfCenterClientFactory.getConfCenterClient(confCenterConfigFile);

	@Override
	public String getString(String name) {

		return CONFCENTER_CLIENT.getConfString(configFile, name);
	}

	@Override
	public String getString(String name, String defaultValue) {

		return CONFCENTER_CLIENT.getConfString(configFile, name, defaultValue);
	}

	@Override
	public int getInt(String name, int defaultValue) {

		return CONFCENTER_CLIENT.getConfInt(configFile, name, defaultValue);
	}

	@Override
	public int getInt(String name) {

		return CONFCENTER_CLIENT.getConfInt(configFile, name);
	}

	@Override
	public long getLong(String name, long defaultValue) {

		return CONFCENTER_CLIENT.getConfLong(configFile, name, defaultValue);
	}

	@Override
	public long getLong(String name) {

		return CONFCENTER_CLIENT.getConfLong(configFile, name);
	}

	@Override
	public boolean getBoolean(String name) {

		return getBoolean(name, false);
	}

	/**
	 * Only the exact lowercase text "true" or "false" is recognized; any other value, such as
	 * "TRUE" or "yes", returns defaultValue.
	 */
	@Override
	public boolean getBoolean(String name, boolean defaultValue) {

		String valueString = getString(name, String.valueOf(defaultValue));
		if ("true".equals(valueString)) {
			return true;
		}
		if ("false".equals(valueString)) {
			return false;
		}
		return defaultValue;
	}
	@Override
	public Map<String, String> getFolderMap(String name){
		return CONFCENTER_CLIENT.getFolderMap("folder_"+name);
	}

}
