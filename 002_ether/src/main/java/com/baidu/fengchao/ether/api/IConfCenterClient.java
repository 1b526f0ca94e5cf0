package com.baidu.fengchao.ether.api;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * @ClassName: IConfCenterClient
 * @Description: 配置中心客户端提供的接口
 */
public interface IConfCenterClient {

	/*------------------------------- For Folder -------------------------------*/
	/**
	 * 将指定的Folder解释为Map的形式返回
	 * 
	 * @param folderName
	 * @return
	 */
	Map<String, List<Long>> getFolderIdList(String folderName);

	/**
	 * 将指定Folder中的各个配置文件中的单行字符串的原始数据，打包为Map返回
	 * 
	 * @param folderName
	 * @return
	 */
	Map<String, List<String>> getFolderStringList(String folderName);

	/**
	 * 将指定Folder中的各个配置文件的文件名，打包为Set返回
	 * 
	 * @param folderName
	 * @return
	 */
	Set<String> getFolderFileNames(String folderName);

	/**
	 * 将Folder中的数据打包为Map返回
	 * 
	 * @param folderName
	 * @return
	 */
	Map<String, String> getFolderMap(String folderName);

	/**
	 * 将Folder中的数据打包为Map返回
	 * 
	 * 如果folder是空或不存在，返回
	 * <code>defaultValue</code>
	 * 
	 * @param folderName
	 * @param defaultValue
	 * @return
	 */
	Map<String, String> getFolderMap(String folderName,
			Map<String, String> defaultValue);

	/**
	 * 将Folder中的数据打包为值为列表的Map返回
	 * 
	 * @param folderName
	 * @return
	 */
	Map<String, List<String>> getFolderMapList(String folderName);

	/**
	 * 将Folder中的数据打包为值为列表的Map返回
	 * 
	 * 如果folder是空或不存在，返回
	 * <code>defaultValue</code>
	 * 
	 * @param folderName
	 * @param defaultValue
	 * @return
	 */
	Map<String, List<String>> getFolderMapList(String folderName,
			Map<String, List<String>> defaultValue);

	/*-------------------------------- For File --------------------------------*/
	String getConfFileAll(String fileName);

	/**
	 * Looks up one key in the named file. The overload below adds a value returned when the key is
	 * absent.
	 */
	String getConfString(String fileName, String key);

	/**
	 * 不存在时，返回
	 * <code>defaultValue</code>
	 * 
	 * @param fileName
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	String getConfString(String fileName, String key, String defaultValue);

	/**
	 * Integer form of getConfString. The three-argument overload supplies the value used when the
	 * key is absent.
	 */
	Integer getConfInt(String fileName, String key);

	/**
	 * 不存在时，返回
	 * <code>defaultValue</code>
	 * 
	 * @param fileName
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	Integer getConfInt(String fileName, String key, Integer defaultValue);
	/**
	 * Exact decimal form of the lookup. The overload below gives the fallback for an absent key.
	 */
	BigDecimal getConfBigDecimal(String fileName, String key);
	/**
	 * 不存在时，返回
	 * <code>defaultValue</code>
	 * @param fileName
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	BigDecimal getConfBigDecimal(String fileName, String key, BigDecimal defaultValue);
	/**
	 * Arbitrary-size integer form of the lookup. The overload below gives the fallback for an
	 * absent key.
	 */
	BigInteger getConfBigInteger(String fileName, String key);
	/**
	 * 不存在时，返回
	 * <code>defaultValue</code>
	 * @param fileName
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	BigInteger getConfBigInteger(String fileName, String key, BigInteger defaultValue);

	/**
	 * Long form of the lookup. The three-argument overload supplies the value used when the key is
	 * absent.
	 */
	Long getConfLong(String fileName, String key);

	/**
	 * 不存在时，返回
	 * <code>defaultValue</code>
	 * 
	 * @param fileName
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	Long getConfLong(String fileName, String key, Long defaultValue);

	/**
	 * 获取配置的Long的列表，无需额外指定key
	 * 
	 * @param fileName
	 * @return
	 */
	List<Long> getConfLongList(String fileName);

	/**
	 * 不存在时，返回
	 * <code>defaultValue</code>
	 * 
	 * @param fileName
	 * @param defaultValue
	 * @return
	 */
	List<Long> getConfLongList(String fileName, List<Long> defaultValue);

	/**
	 * Unlike the one-argument form, this reads the list stored under a key inside the file.
	 */
	List<Long> getConfLongList(String fileName, String key);

	/**
	 * 不存在时，返回
	 * <code>defaultValue</code>
	 * 
	 * @param fileName
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	List<Long> getConfLongList(String fileName, String key,
			List<Long> defaultValue);

	/**
	 * String list stored under a key. The overload below supplies a fallback list when the key is
	 * absent.
	 */
	List<String> getConfStringList(String fileName, String key);

	/**
	 * 不存在时，返回
	 * <code>defaultValue</code>
	 * 
	 * @param fileName
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	List<String> getConfStringList(String fileName, String key,
			List<String> defaultValue);

	/**
	 * @Description: 获取某个文本里面所有内容<br>
	 *               按\n分割保存到set中
	 * @param fileName
	 * @return Set<String>
	 */
	Set<String> getConfStringSet(String fileName);

	/**
	 * @Description:不存在时，返回<code>defaultValue</code><br>
	 *                              获取某个文本里面所有内容<br>
	 *                              按\n分割保存到set中
	 * @param fileName
	 * @param defaultValue
	 * @return Set<String>
	 */
	Set<String> getConfStringSet(String fileName, Set<String> defaultValue);

	/**
	 * Integer list stored under a key. The overload below supplies a fallback list when the key is
	 * absent.
	 */
	List<Integer> getConfIntList(String fileName, String key);

	/**
	 * 不存在时，返回<code>defaultValue</code>
	 * 
	 * @param fileName
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	List<Integer> getConfIntList(String fileName, String key,
			List<Integer> defaultValue);

	/**
	 * Map of strings stored under a key. The overload below supplies a fallback map when the key
	 * is absent.
	 */
	Map<String, String> getConfStringMap(String fileName, String key);

	/**
	 * 不存在时，返回
	 * <code>defaultValue</code>
	 * 
	 * @param fileName
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	Map<String, String> getConfStringMap(String fileName, String key,
			Map<String, String> defaultValue);

	/**
	 * 为配置增加监听，当配置被刷新时，对应的callback的 fileChanged 方法会被调用。
	 * 
	 * @param fileName
	 * @param callBack
	 */
	void addConfListener(String fileName, ChangedCallBack callBack);

	/**
	 * Raw file content as bytes, with no parsing into keys or lines.
	 */
	byte[] getConfBytes(String fileName);

	/**
	 * 获取配置的简易方法
	 * 
	 * @param fileName
	 * @return
	 */
	Properties getConfProperty(String fileName);

	/**
	 * 属性占位符替换时获取String全文的方法
	 * 
	 * @param fileName
	 * @return
	 */
	public String[] getConfFileAllForPlaceHolder(String fileName);

	/**
	 * 按节点路径获取Integer列表
	 * 
	 * @param nodePath
	 * @return
	 */
	List<Integer> getConfIntListForNodePath(String nodePath);

	/**
	 * 按节点路径获取Long列表
	 * 
	 * @param nodePath
	 * @return
	 */
	List<Long> getConfLongListForNodePath(String nodePath);

	/**
	 * 按节点路径获取String列表
	 * 
	 * @param nodePath
	 * @return
	 */
	List<String> getConfStringListForNodePath(String nodePath);

}
