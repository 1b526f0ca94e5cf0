/*
 * Chooses the parser for a configuration file by its name. The constructor reads three
 * comma-separated name lists from the given Properties once. getRetriever checks those explicit
 * names first, then the file extension, then the folder_ prefix, and returns a new retriever on
 * each call.
 */
package com.baidu.fengchao.ether.confparser;

import com.baidu.fengchao.ether.util.MyStringUtils;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

public class RetrieverChooser {
	public static final String IDS_FOLDER = "folder_";
	public static final String IDLIST_EXT = ".ids";
	public static final String YAML_EXT = ".yaml";
	public static final String PROPERTIES_EXT = ".properties";
	private Properties prop;
	private Set<String> YAML_NAME_SET = new HashSet<String>();
	private Set<String> IDLIST_NAME_SET = new HashSet<String>();
	private Set<String> PROPERTIES_NAME_SET = new HashSet<String>();

	public RetrieverChooser(Properties p) {
		this.prop = p;
		YAML_NAME_SET = getYAMLNameSet();
		IDLIST_NAME_SET = getIdListNameSet();
		PROPERTIES_NAME_SET = getPropertiesNameSet();
	}

	private Set<String> getYAMLNameSet() {
		Set<String> ret = new HashSet<String>();
		fillSetWithKey(ret, "yaml.names");
		return ret;
	}

	private Set<String> getPropertiesNameSet() {
		Set<String> ret = new HashSet<String>();
		fillSetWithKey(ret, "properties.names");
		return ret;
	}

	private Set<String> getIdListNameSet() {
		Set<String> ret = new HashSet<String>();
		fillSetWithKey(ret, "idlist.names");
		return ret;
	}

	/**
	 * A missing or blank key leaves the set empty. Entries are trimmed and blanks are skipped, so
	 * " a.conf, ,b.conf" gives {a.conf, b.conf}.
	 */
	private void fillSetWithKey(Set<String> ret, String key) {
		String raw = prop.getProperty(key, "").trim();
		if (MyStringUtils.hasText(raw)) {
			String[] tokens = raw.split(",");
			for (String t : tokens) {
				t = t.trim();
				if (MyStringUtils.hasText(t)) {
					ret.add(t);
				}
			}
		}
	}

	/**
	 * The explicit lists win over extensions and are checked in order: properties, then YAML, then
	 * id-list. So x.yaml listed under properties.names gets a PropertiesConfRetriever, and an
	 * unmatched name returns null.
	 */
	public IConfFileRetriever getRetriever(String fName) {
		if (PROPERTIES_NAME_SET.contains(fName)) {
			return new PropertiesConfRetriever();
		}
		if (YAML_NAME_SET.contains(fName)) {
			return new YAMLConfRetriever();
		}
		if (IDLIST_NAME_SET.contains(fName)) {
			return new IdListConfRetriever();
		}
		if (fName.endsWith(PROPERTIES_EXT)) {
			return new PropertiesConfRetriever();
		}
		if (fName.endsWith(YAML_EXT)) {
			return new YAMLConfRetriever();
		}
		if (fName.endsWith(IDLIST_EXT) || fName.startsWith(IDS_FOLDER)) {
			return new IdListConfRetriever();
		}
		return null;
	}
}
