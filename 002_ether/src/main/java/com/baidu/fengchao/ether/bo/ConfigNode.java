package com.baidu.fengchao.ether.bo;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a config app: one file (possibly stored as several shard nodes) or one folder_
 * with its files.
 */
public class ConfigNode {
	/**
	 * file name, shard suffix stripped; in node path mode the path below the profile
	 */
	private String filename;

	/**
	 * the profile path the node was read from
	 */
	private String rootPath;

	/**
	 * ZooKeeper paths of the data nodes that make up this node
	 */
	private List<String> paths = new ArrayList<String>();

	public ConfigNode(String filename, String rootPath) {
		this.filename = filename;
		this.rootPath = rootPath;
	}

	public String getFilename() {
		return filename;
	}

	public String getRootPath() {
		return rootPath;
	}

	public List<String> getPaths() {
		return paths;
	}
}
