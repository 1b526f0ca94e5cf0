/*
 * Reads YAML text whose top level is a mapping. Each method parses the whole text again with a
 * SnakeYAML SafeConstructor, which builds only standard types such as maps, lists, strings and
 * numbers, then looks up the key in the top-level map. A missing key, or one whose value is null,
 * throws NonExistsKeyException. Scalar values are converted through their string form, and the
 * folder and set calls throw UnsupportedOperationException.
 */
package com.baidu.fengchao.ether.confparser;

import com.baidu.fengchao.ether.exception.NonExistsKeyException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class YAMLConfRetriever implements IConfFileRetriever {
	public String retrieveString(String name, String data, String key) {
		Yaml yaml = new Yaml(new SafeConstructor());
		Map<String, Object> map = yaml.load(data);
		Object v = map.get(key);
		if (v == null) {
			throw new NonExistsKeyException("file=" + name + ",key=" + key);
		}
		// String concatenation renders any scalar, so 8080 becomes "8080" and true becomes "true".
		return "" + v;
	}

	public Long retrieveLong(String name, String data, String key) {
		Yaml yaml = new Yaml(new SafeConstructor());
		Map<String, Object> map = yaml.load(data);
		Object v = map.get(key);
		if (v == null) {
			throw new NonExistsKeyException("file=" + name + ",key=" + key);
		}
		// The value goes through toString, so the string "42" is accepted, while a YAML float such
		// as 1.5 makes the Long constructor throw NumberFormatException.
		return new Long(v.toString());
	}

	public Integer retrieveInteger(String name, String data, String key) {
		Yaml yaml = new Yaml(new SafeConstructor());
		Map<String, Object> map = yaml.load(data);
		Object v = map.get(key);
		if (v == null) {
			throw new NonExistsKeyException("file=" + name + ",key=" + key);
		}
		return new Integer(v.toString());
	}

	public BigDecimal retrieveBigDecimal(String name, String data, String key) {
		Yaml yaml = new Yaml(new SafeConstructor());
		Map<String, Object> map = yaml.load(data);
		Object v = map.get(key);
		if (v == null) {
			throw new NonExistsKeyException("file=" + name + ",key=" + key);
		}
		return new BigDecimal(v.toString());
	}

	public BigInteger retrieveBigInteger(String name, String data, String key) {
		Yaml yaml = new Yaml(new SafeConstructor());
		Map<String, Object> map = yaml.load(data);
		Object v = map.get(key);
		if (v == null) {
			throw new NonExistsKeyException("file=" + name + ",key=" + key);
		}
		return new BigInteger(v.toString());
	}

	@SuppressWarnings("unchecked")
	public List<Long> retrieveLongList(String name, String data, String key) {
		Yaml yaml = new Yaml(new SafeConstructor());
		Map<String, Object> map = yaml.load(data);
		Object v = map.get(key);
		if (v == null) {
			throw new NonExistsKeyException("file=" + name + ",key=" + key);
		}
		List<Long> ret = new ArrayList<Long>();
		// A value that is not a list yields an empty list. Only the first element is type-checked:
		// if it is already a Long, the parsed list is returned as is. Otherwise every element is
		// converted from its string form, so ["1", "2"] gives [1, 2].
		if (v instanceof List) {
			if (((List) v).size() > 0) {
				if (((List) v).get(0) instanceof Long) {
					ret = (List<Long>) v;
				} else {
					// 先转换成string
					ret = new ArrayList<Long>();
					for (Object e : (List) v) {
						ret.add(new Long(e.toString()));
					}
				}
			} else {
				ret = new ArrayList<Long>();
			}
		}
		return ret;
	}

	@SuppressWarnings("unchecked")
	public List<String> retrieveStringList(String name, String data, String key) {
		Yaml yaml = new Yaml(new SafeConstructor());
		Map<String, Object> map = yaml.load(data);
		Object v = map.get(key);
		if (v == null) {
			throw new NonExistsKeyException("file=" + name + ",key=" + key);
		}
		List<String> ret = new ArrayList<String>();
		if (v instanceof List) {
			if (((List) v).size() > 0) {
				// If the first element is a String, the parsed list itself is returned; otherwise
				// each element is stringified, so [1, true] gives ["1", "true"].
				if (((List) v).get(0) instanceof String) {
					ret = (List<String>) v;
				} else {
					// 先转换成string
					ret = new ArrayList<String>();
					for (Object e : (List) v) {
						ret.add("" + e);
					}
				}
			} else {
				ret = new ArrayList<String>();
			}
		}
		return ret;
	}

	@SuppressWarnings("unchecked")
	public List<Integer> retrieveIntegerList(String name, String data,
			String key) {
		Yaml yaml = new Yaml(new SafeConstructor());
		Map<String, Object> map = yaml.load(data);
		Object v = map.get(key);
		if (v == null) {
			throw new NonExistsKeyException("file=" + name + ",key=" + key);
		}
		List<Integer> ret = new ArrayList<Integer>();
		// Follows the same rules as retrieveLongList. A number too large for Integer, which
		// SnakeYAML parses as a Long, fails the instanceof check and is then rejected by the
		// Integer constructor.
		if (v instanceof List) {
			if (((List) v).size() > 0) {
				if (((List) v).get(0) instanceof Integer) {
					ret = (List<Integer>) v;
				} else {
					// 先转换成string
					ret = new ArrayList<Integer>();
					for (Object e : (List) v) {
						ret.add(new Integer(e.toString()));
					}
				}
			} else {
				ret = new ArrayList<Integer>();
			}
		}
		return ret;
	}

	@SuppressWarnings("unchecked")
	public Map<String, String> retrieveStringMap(String name, String data,
			String key) {
		Yaml yaml = new Yaml(new SafeConstructor());
		Map<String, Object> map = yaml.load(data);
		Object v = map.get(key);
		if (v == null) {
			throw new NonExistsKeyException("file=" + name + ",key=" + key);
		}
		Map<String, String> ret = new LinkedHashMap<String, String>();
		// A value that is not a mapping yields an empty map. Otherwise entries are copied in
		// source order with each value stringified, so a null value becomes "null".
		if (v instanceof Map) {

			// 将里面的value都转成string
			Map<String, Object> src = (Map<String, Object>) v;
			for (Map.Entry<String, Object> kv : src.entrySet()) {
				ret.put(kv.getKey(), "" + kv.getValue());
			}
		}
		return ret;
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
		// Unlike the properties retriever, values are returned as SnakeYAML built them, with no
		// string conversion; a document with no content yields null.
		Yaml yaml = new Yaml(new SafeConstructor());
		return yaml.load(data);
	}
}
