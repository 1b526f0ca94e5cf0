/*
 * Turns the raw text of one configuration file, or of all files in a folder, into typed values.
 * RetrieverChooser picks an implementation by file name, and each implementation throws
 * UnsupportedOperationException for calls its format does not handle. In each method, name goes
 * into error messages, data is the whole file text, and key picks one entry.
 */
package com.baidu.fengchao.ether.confparser;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IConfFileRetriever {
	public Map<String, Object> retrieveAll(String name, String data);

	public String retrieveString(String name, String data, String key);
	
	public Long retrieveLong(String name, String data,String key);
	
	public Integer retrieveInteger(String name, String data,String key);
	
	public BigDecimal retrieveBigDecimal(String name, String data,String key);
	
	public BigInteger retrieveBigInteger(String name, String data,String key);
	
	public List<Long> retrieveLongList(String name, String data, String key);
	
	public Set<String> retrieveStringSet(String name, String data);
	
	public List<String> retrieveStringList(String name, String data, String key);
	
	public List<Integer> retrieveIntegerList(String name, String data, String key);
	
	public Map<String, String> retrieveStringMap(String name, String data, String key);
	
	/**
	 * names and data are parallel arrays: data[i] is the text of the file named names[i].
	 */
	public Map<String, String> retrieveFolderMap(String folderName,String[] names,String[] data);
	
	public Map<String, List<String>> retrieveFolderMapList(String folderName,String[] names,String[] data);
}
