/*
 * Reads Java properties text. Each keyed call parses the whole text again with Properties.load,
 * looks up the key and passes the raw value through SystemPropertiesUtils.replaceProperty. The
 * numeric getters just parse what retrieveString returns. retrieveAll does the same for every
 * entry, and the list, set, map and folder calls throw UnsupportedOperationException.
 */
package com.baidu.fengchao.ether.confparser;

import com.baidu.fengchao.ether.exception.NonExistsKeyException;
import com.baidu.fengchao.ether.util.SystemPropertiesUtils;

import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

public class PropertiesConfRetriever implements IConfFileRetriever {
	Logger log = Logger.getLogger(PropertiesConfRetriever.class);

	/**
	 * 获取指定的String 的格式
	 * 
	 * @param name
	 * @param data
	 * @param key
	 * @return 经过系统属性替换后的配置值
	 */
	public String retrieveString(String name, String data, String key) {
		Properties p = new Properties();
		try {
			// A load failure is logged with the file name and rethrown wrapped in a
			// RuntimeException.
			p.load(new StringReader(data));
		} catch (Exception e) {
			log.error("cannot parse properties file " + name, e);
			throw new RuntimeException(e);
		}
		String raw = p.getProperty(key);
		// A missing key throws NonExistsKeyException naming the file and key, rather than
		// returning null.
		if (raw == null) {
			throw new NonExistsKeyException("file=" + name + ",key=" + key);
		}
		// do replace work
		return SystemPropertiesUtils.replaceProperty(raw);
	}

	/**
	 * A missing key propagates NonExistsKeyException, and text that is not a whole number, such as
	 * "1.5", makes Long.parseLong throw NumberFormatException.
	 */
	public Long retrieveLong(String name, String data, String key) {
		return Long.parseLong(retrieveString(name, data, key));
	}

	public Integer retrieveInteger(String name, String data, String key) {
		return Integer.parseInt(retrieveString(name, data, key));
	}

	public BigDecimal retrieveBigDecimal(String name, String data, String key) {
		return new BigDecimal(retrieveString(name, data, key));
	}

	public BigInteger retrieveBigInteger(String name, String data, String key) {
		return new BigInteger(retrieveString(name, data, key));
	}

	public List<Long> retrieveLongList(String name, String data, String key) {
		throw new UnsupportedOperationException();
	}

	public List<String> retrieveStringList(String name, String data, String key) {
		throw new UnsupportedOperationException();
	}

	public List<Integer> retrieveIntegerList(String name, String data,
			String key) {
		throw new UnsupportedOperationException();
	}

	public Map<String, String> retrieveStringMap(String name, String data,
			String key) {
		throw new UnsupportedOperationException();
	}

	public Map<String, String> retrieveFolderMap(String folderName,
			String[] names, String[] data) {
		throw new UnsupportedOperationException();
	}

	public Map<String, List<String>> retrieveFolderMapList(String folderName,
			String[] names, String[] data) {
		throw new UnsupportedOperationException();
	}

	public Set<String> retrieveStringSet(String name, String data) {
		throw new UnsupportedOperationException();
	}

	public Map<String, Object> retrieveAll(String name, String data) {
		Map<String, Object> result = new HashMap<String, Object>();
		Properties prop = new Properties();
		try {
			prop.load(new StringReader(data));
			// Properties.load stores only String keys and values, so these casts hold. The result
			// is a HashMap, so key order is not kept.
			for (Map.Entry<Object, Object> entry : prop.entrySet()) {
				String res = SystemPropertiesUtils
						.replaceProperty((String) entry.getValue());
				result.put((String) entry.getKey(), res);
			}
			return result;
		} catch (Exception e) {
			log.error("cannot parse properties file " + name, e);
			throw new RuntimeException(e);
		}
	}
}
