package com.baidu.fengchao.ether.bo;

import java.util.HashMap;
import java.util.Map;

public class ConfigApp {
	/**
	 * APP名字
	 */
	private String name;

	public ConfigApp(String name) {
		super();
		this.name = name;
	}

	// filename -> node
	private Map<String, ConfigNode> nodes = new HashMap<String, ConfigNode>();

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Nodes are keyed by their filename, so a node with the same filename replaces the earlier
	 * one.
	 */
	public void setNode(ConfigNode node) {
		nodes.put(node.getFilename(), node);
	}

	public ConfigNode getNode(String filename) {
		return nodes.get(filename);
	}

	/**
	 * @return the nodes
	 */
	public Map<String, ConfigNode> getNodes() {
		// This is the live map, not a copy, so changes to it change this app.
		return nodes;
	}

}
