/*
 * Reads line-oriented files where each non-empty line is one value; the name and key arguments are
 * ignored. Every method splits the text on line breaks with StringTokenizer, so blank lines never
 * yield a token. The list and set methods convert each line, while the folder methods invert
 * several files into a map from line to file name. Key-based scalar, map and whole-file calls
 * throw UnsupportedOperationException.
 */
package com.baidu.fengchao.ether.confparser;

import com.baidu.fengchao.ether.util.MyStringUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class IdListConfRetriever implements IConfFileRetriever {
	Logger log = Logger.getLogger(IdListConfRetriever.class);
	public String retrieveString(String name, String data, String key) {
		throw new UnsupportedOperationException();
	}

	public Long retrieveLong(String name, String data, String key) {
		throw new UnsupportedOperationException();
	}

	public Integer retrieveInteger(String name, String data, String key) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Tokens are not trimmed, so a line such as " 5" makes Long.parseLong throw
	 * NumberFormatException; "1\r\n2\r\n" gives [1, 2].
	 */
	public List<Long> retrieveLongList(String name, String data, String key) {
		List<Long> ret = new ArrayList<Long>();
		String delimiter = "\n";
		// StringTokenizer treats the delimiter as a set of characters, so with \r\n it splits on
		// every \r and every \n; with plain \n, a lone \r would stay inside the token.
		if (data.contains("\r\n")) {
			delimiter = "\r\n";
		}
		StringTokenizer tokeninzer = new StringTokenizer(data, delimiter);
		while (tokeninzer.hasMoreTokens()) {
			ret.add(Long.parseLong(tokeninzer.nextToken()));
		}
		return ret;
	}

	public List<String> retrieveStringList(String name, String data, String key) {
		List<String> ret = new ArrayList<String>();
		String delimiter = "\n";
		if (data.contains("\r\n")) {
			delimiter = "\r\n";
		}
		StringTokenizer tokeninzer = new StringTokenizer(data, delimiter);
		while (tokeninzer.hasMoreTokens()) {
			ret.add(tokeninzer.nextToken());
		}
		return ret;
	}

	public List<Integer> retrieveIntegerList(String name, String data, String key) {
		List<Integer> ret = new ArrayList<Integer>();
		String delimiter = "\n";
		if (data.contains("\r\n")) {
			delimiter = "\r\n";
		}
		StringTokenizer tokeninzer = new StringTokenizer(data, delimiter);
		while (tokeninzer.hasMoreTokens()) {
			ret.add(Integer.parseInt(tokeninzer.nextToken()));
		}
		return ret;
	}

	/**
	 * Maps each trimmed, non-blank line to the name of the file it came from. A line found in
	 * several files keeps its first insertion position but ends up with the last file's name:
	 * names [a, b] with data ["1\n2", "2"] gives {1=a, 2=b}.
	 */
	public Map<String, String> retrieveFolderMap(String folderName,
			String[] names, String[] data) {
		Map<String, String> ret = new LinkedHashMap<String, String>();
		// data must hold at least names.length entries, since data[i] is read for each name.
		for (int i=0;i<names.length;i++){
			String currentData = data[i];
		    String delimiter = "\n";
			if (currentData.contains("\r\n")) {
				delimiter = "\r\n";
			}
			StringTokenizer tokeninzer = new StringTokenizer(currentData, delimiter);
			while (tokeninzer.hasMoreTokens()) {
				String l = tokeninzer.nextToken().trim();
				if (MyStringUtils.hasText(l)){
				    ret.put(l, names[i]);	
				}
			}
		}
		return ret;
	}
	
	/**
	 * Same walk as retrieveFolderMap, but keeps every file per line in file order: names [a, b]
	 * with data ["1\n2", "2"] gives {1=[a], 2=[a, b]}.
	 */
	public Map<String, List<String>> retrieveFolderMapList(String folderName,
			String[] names, String[] data) {
		Map<String, List<String>> ret = new LinkedHashMap<String, List<String>>();
		for (int i=0;i<names.length;i++){
			String currentData = data[i];
			String delimiter = "\n";
			if (currentData.contains("\r\n")) {
				delimiter = "\r\n";
			}
			StringTokenizer tokeninzer = new StringTokenizer(currentData, delimiter);
			while (tokeninzer.hasMoreTokens()) {
				String l = tokeninzer.nextToken().trim();
				if (MyStringUtils.hasText(l)){
					if (!ret.containsKey(l)){
						ret.put(l, new ArrayList<String>());
					}
				    ret.get(l).add(names[i]);
				}
			}
		}
		return ret;
	}
	
	public Map<String, String> retrieveStringMap(String name, String data,
			String key) {
		throw new UnsupportedOperationException();
	}

	public BigDecimal retrieveBigDecimal(String name, String data, String key) {
		throw new UnsupportedOperationException();
	}

	public BigInteger retrieveBigInteger(String name, String data, String key) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Untrimmed lines go into a HashSet, so duplicates collapse and order is lost.
	 */
	public Set<String> retrieveStringSet(String name, String data) {
		 Set<String> ret = new HashSet<String>();
		 String delimiter = "\n";
		 if (data.contains("\r\n")) {
			 delimiter = "\r\n";
		 }
		 StringTokenizer tokeninzer = new StringTokenizer(data, delimiter);
		 while (tokeninzer.hasMoreTokens()) {
			 ret.add(tokeninzer.nextToken());
		 }
		 return ret;
	}

	public Map<String, Object> retrieveAll(String name, String data) {
		throw new UnsupportedOperationException();
	}
}
