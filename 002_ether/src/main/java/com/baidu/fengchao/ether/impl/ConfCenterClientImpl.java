/*
 * Serves configuration values for a chain of apps from ZooKeeper through three cache tiers. For
 * each app, refreshL3Cache downloads the profile files to localCacheDir and keeps their paths
 * (L3), refreshL2Cache reads them back as bytes, and invalidateL1Cache parses those bytes into
 * "file/key" values (L1). The expected order is the setters, then init to connect, authenticate
 * and watch each app's trigger_update node, then setup to fill the caches. When a trigger node's
 * data changes, CacheRefresher rebuilds that app's tiers on the ZooKeeper event thread and calls
 * the listeners registered through addConfListener. Getters take "app#file" for one app; plain
 * names walk getAppChain, current app first.
 */
package com.baidu.fengchao.ether.impl;

import com.baidu.fengchao.ether.api.ChangedCallBack;
import com.baidu.fengchao.ether.api.IConfCenterClient;
import com.baidu.fengchao.ether.confparser.IConfFileRetriever;
import com.baidu.fengchao.ether.confparser.IdListConfRetriever;
import com.baidu.fengchao.ether.confparser.RetrieverChooser;
import com.baidu.fengchao.ether.constant.EtherConstants;
import com.baidu.fengchao.ether.dto.AppModel;
import com.baidu.fengchao.ether.dto.Level2CacheHolder;
import com.baidu.fengchao.ether.exception.ErrorConfDataException;
import com.baidu.fengchao.ether.exception.ErrorConfNameException;
import com.baidu.fengchao.ether.exception.NotExistsInL2Exception;
import com.baidu.fengchao.ether.operations.ChunkMemoryCacheRefreshOperation;
import com.baidu.fengchao.ether.operations.FileCacheRefreshOperation;
import com.baidu.fengchao.ether.util.MyFileUtils;
import com.baidu.fengchao.ether.util.MyStringUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.log4j.Logger;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.Watcher.Event.KeeperState;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;
import org.springframework.util.StringUtils;

public class ConfCenterClientImpl implements IConfCenterClient {

    private static Logger log = Logger.getLogger(ConfCenterClientImpl.class);
    
    /**
     * Memo of lookups keyed "file/key", plus whole-file entries under _INNER_ suffixes. Replaced
     * by a new map on every L1 rebuild. A concurrent map, since getters on any thread fill it.
     */
    public volatile Map<String, Object> level1Cache = new ConcurrentHashMap<String, Object>();
    /**
     * Whole-file bytes keyed by the name passed to get(fileName), with '/' turned into
     * File.separatorChar and any "app#" prefix kept, so "a#x.conf" and "x.conf" are separate
     * entries. Filled lazily from the L3 files and emptied for all apps by each triggered refresh.
     */
    public volatile Map<String, byte[]> level2Cache = new ConcurrentHashMap<String, byte[]>();
    /**
     * Folder data of the current app only, swapped in whole by refreshL2Cache. The folder getters
     * read each value as an Object[] whose [0] is a String[] of names and whose [1] is a String[]
     * of contents.
     */
    public volatile Map<String,Object[]> level2CacheForIdFolder =  new HashMap<String,Object[]>();
    
    /**
     * Connection watcher handed to the handles made in init; its waitUntilState tells whether a
     * handle reached SyncConnected.
     */
    private LocalCallBackModel localCallBackModel = new LocalCallBackModel();
    private ZooKeeper zk;
    private RetrieverChooser chooser;
    /**
     * Only decides whether the default-taking getters log a warning when a lookup throws; it never
     * changes what they return.
     */
    private boolean warnWhenUsingDefault;
    /**
     * App name, then file name as registered, then listeners. A refresh notifies a listener only
     * when its file name equals a key of the map refreshL2Cache returns for that app.
     */
    private Map<String, Map<String, Set<ChangedCallBack>>> callbacks = new ConcurrentHashMap<String, Map<String, Set<ChangedCallBack>>>();
    
    /**
     * App name to that app's parsed values keyed "file/key". Each app's map is rebuilt whole by
     * invalidateL1Cache and put in one step, so a reader sees the old or the new map, never a
     * half-built one.
     */
    private Map<String, Map<String, Object>> appChainL1Cache;  //local value cache
    /**
     * App name to the local file paths its last refreshL3Cache returned; load and existsInL3Cache
     * match file names against these by substring.
     */
    private Map<String, Set<String>> appChainL3Cache;
    
    
    public void setWarnWhenUsingDefault(boolean warnWhenUsingDefault) {
		this.warnWhenUsingDefault = warnWhenUsingDefault;
	}

	/**
	 * Shared by every CacheRefresher, so while one app refreshes, triggers for any app in the
	 * chain are dropped rather than queued.
	 */
	private volatile boolean underWork = false;
	
	
    /**
     * First segment of every ZooKeeper path built here; the control nodes (trigger_update,
     * white_list, current_version) and the profile nodes are joined under it.
     */
    private String prefix;
    private int sessionTimeOut;
    private int connectTimeOut;
    private String connStr;
    private String localCacheDir;
    private String appname;// 当前应用
    private String instanceName; // 实例
    private String type;
    /**
     * Compared only with "nodepath"; that value adds a leading slash to names in get(fileName,
     * key) and picks the node-path operations in refreshL2Cache and refreshL3Cache.
     */
    private String keyType;
    private List<AppModel> appChain; //应用列表
    private List<AppModel> fullAppChain; //当前应用列表在前面
    
    public void setChooser(RetrieverChooser chooser) {
        this.chooser = chooser;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setSessionTimeOut(int sessionTimeOut) {
        this.sessionTimeOut = sessionTimeOut;
    }

    public void setConnectTimeOut(int connectTimeOut) {
        this.connectTimeOut = connectTimeOut;
    }

    public void setConnStr(String connStr) {
        this.connStr = connStr;
    }

    /**
     * Built once, then reused. The current app (appname, instanceName, type) goes first, followed
     * by appChain. Once fullAppChain exists, later changes to appname or appChain are not reflected.
     * Without an appname the configured chain is returned as is, which may be null.
     */
    public List<AppModel> getAppChain() {
    	if (appname == null || appname.isEmpty()) {
    		return appChain;
    	}
    	if (fullAppChain != null) {
    		return fullAppChain;
    	}
    	// appChain must be non-null whenever appname is set, or this line throws a
    	// NullPointerException.
    	fullAppChain = new ArrayList<AppModel>(appChain.size()+1);
    	AppModel am = new AppModel();
    	am.setAppName(appname);
    	am.setInstance(instanceName);
    	am.setType(type);
    	fullAppChain.add(am);
    	fullAppChain.addAll(appChain);
    	return fullAppChain;
    }
    

    public void setAppChain(List<AppModel> appChain) {
		this.appChain = appChain;
	}

	public void setLocalCacheDir(String localCacheDir) {
        this.localCacheDir = localCacheDir;
    }

    public void setAppname(String appname) {
        this.appname = appname;
    }
    
    
	public void setInstanceName(String instanceName) {
		this.instanceName = instanceName;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	
	/**
	 * @param keyType "nodepath" for node path keys, otherwise property names
	 */
	public void setKeyType(String keyType) {
		this.keyType = keyType;
	}

	ConfCenterClientImpl() {
    	// Concurrent maps, since the refresher writes them on the ZooKeeper event thread while
    	// getters read them on caller threads.
    	appChainL1Cache = new ConcurrentHashMap<String, Map<String, Object>>();
    	appChainL3Cache = new ConcurrentHashMap<String, Set<String>>();
    }
    
	/*
	 * Looks the key up in the L1 caches; "app#file" names go straight to that app's cache.
	 */
    private Object get(String fileName, String key) {
    	if (!StringUtils.hasText(fileName) || !StringUtils.hasText(key)) {
    		throw new IllegalArgumentException("filename or key is empty");
    	}
    	
    	// In node-path mode names are absolute, so "conf" is looked up as "/conf"; the slash is
    	// added before the "#" split below.
    	if (keyType != null && keyType.equals("nodepath")) {
    		if (fileName.indexOf("/") != 0) {
    			fileName = "/" + fileName;
    		}
    	}
    	
    	// Spring's split cuts only at the first "#" and returns null when there is none, so
    	// "a#b#c" gives app "a" and file "b#c", and plain names skip this branch.
    	String[] names = StringUtils.split(fileName, "#");
    	if (names != null && names.length >= 2) {
    		String app = names[0];
    		String prop = names[1];
    		
    		Map<String, Object> appAttrs = appChainL1Cache.get(app);
    		if (appAttrs == null) {
    			throw new RuntimeException("app name error, cannot find app: " + app);
    		}
    		// This direct path neither reads nor fills level1Cache; a key absent from the app's
    		// map yields null, not an exception.
    		return appAttrs.get(prop + "/" + key);
    	}
    	
    	// Turns true once any app in the chain has an L1 map, so the exception below means no app
    	// was set up yet, while a key missing from loaded apps just returns null.
    	boolean fileNameOK = false;
    	String myKey = fileName + "/" + key; //level1Cache key 
    	// The memo key carries no app name: the first app in chain order holding the key wins and
    	// is remembered, so the current app, first in getAppChain, overrides later apps.
    	Object result = level1Cache.get(myKey);
    	if (result != null) {
    		return result;
    	}
    	
    	for (AppModel model : getAppChain()) {
    		Map<String, Object> res = appChainL1Cache.get(model.getAppName());
    		if (res == null) {
    			continue;
    		}
    		if (!fileNameOK) {
    			fileNameOK = true;
    		}
    		result = res.get(myKey);
    		if (result != null) {
    			// Only hits are memoized; a miss walks the chain again on every call.
    			level1Cache.put(myKey, result);
    			break;
    		}
    	}
    	
    	if (!fileNameOK) {
    		throw new NotExistsInL2Exception("propname=" + fileName);
    	}
		return result;
    }
    
    /**
     * gather appChain L3 cache to appchain L2 cache
     */
    private byte[] get(String fileName) {
    	if (!StringUtils.hasText(fileName)) {
    		throw new IllegalArgumentException("filename is empty");
    	}
    	
    	// On a system whose separator is '/', this changes nothing; elsewhere it makes names
    	// comparable with the paths kept in appChainL3Cache.
    	fileName = fileName.replace('/', File.separatorChar);
    	
    	byte []res = level2Cache.get(fileName);
    	if (res != null) {
    		return res;
    	}
    	
    	String[] elems = StringUtils.split(fileName, "#");
    	if (elems == null || elems.length < 2) {
    		/** get from appChain cache */
    		for (AppModel model : getAppChain()) {
    			// Any failure of one app, including a missing L3 set, is swallowed and the next
    			// app is tried; the first app whose load returns wins.
    			try {
    			  /** get by appname */
    			  res = load(model.getAppName(), fileName);
    			  break;
    			} catch (Exception e) {
    				
    			}
    		}
    	} else {
    		String app = elems[0];
    		String filename = elems[1];
    		try {
    		  // With an explicit app there is no fallback, so a miss fails here with the cause
    		  // attached.
    		  res = load(app, filename);
    		} catch (Exception e) {
    			throw new RuntimeException("cannot find: " + fileName +  " in L3 cache", e);
    		}
    	}
    	
    	// res stays null only when every app in the chain failed to load.
    	if (res != null) {
	    	level2Cache.put(fileName, res);
	    	return res;
    	}
    	
    	throw new RuntimeException("cannot find: " + fileName + " in L3 cache");
    }
    
    /**
     * Builds the file bytes from the paths in the app's L3 set that contain the name; a null set
     * makes the loop throw a NullPointerException, which callers treat as not found.
     */
    private byte[] load(String app, String filename) throws Exception {
    	Set<String> localFiles = appChainL3Cache.get(app);
    	String f = null;
    	// The leading separator anchors the match to a path segment, so "x.conf" matches
    	// ".../app/x.conf" but not ".../app/ax.conf"; it still matches longer names such as
    	// ".../x.conf.shard0".
    	if (filename.indexOf(File.separatorChar) != 0) {
    		f = File.separatorChar + filename;
    	} else {
    		f = filename;
    	}
    	ByteArrayOutputStream bao = null;
    	for (String name : localFiles) {
    		if (name.contains(f)) {
    			File target = new File(name);
    			FileInputStream fis = new FileInputStream(target);
    			BufferedInputStream bfis = new BufferedInputStream(fis);
        		// Created at the first match and kept across matches so shard contents accumulate;
        		// its initial size is a capacity hint, not a limit.
        		if (bao == null) bao = new ByteArrayOutputStream(EtherConstants.BUFFER_LENGTH_MAX);
    			try {
    				int oneByte;
    				// Reads one byte at a time through the buffered stream; the close in finally
    				// runs even if a read fails.
    				while ((oneByte = bfis.read()) != -1) {
    					bao.write(oneByte);
    				}
    			} finally {
    				bfis.close();
    			}
    			
    			// The shards of a file (name.shardN) follow each other in the sorted set and are
    			// joined, as in the L2 cache.
    			if (!name.matches(".*\\.shard\\d+$")) return bao.toByteArray();
    		}
    	}
    	// Reached when only shard files matched: ".../f.conf.shard0" and ".../f.conf.shard1" give
    	// their bytes concatenated in the set's iteration order.
    	if (bao != null) return bao.toByteArray();
    	throw new RuntimeException("filename: " + filename + "not found");
    }
    
    /**
     * to see if filename exists in L3, throws if not
     */
    private void existsInL3Cache(String app, String filename) {
    	// Unlike load, the separator is always prepended; a null set for the app throws a
    	// NullPointerException.
    	Set<String> localFiles = appChainL3Cache.get(app);
    	String f = File.separatorChar + filename;
    	for (String name : localFiles) {
    		if (name.contains(f)) {
    			return;
    		}
    	}
    	throw new RuntimeException("filename: " + filename + "not found");

    }
    
    
    public void setup() {
    	/**
    	 *  update L3 Cachce
    	 *  update L2 Cache
    	 *  update L1 Cache
    	 */
    	for (AppModel model : getAppChain()) {
    		String app = model.getAppName();
    		String instance = model.getInstance();
    		// Apps lacking a name or instance are skipped, as are apps whose white list excludes
    		// this host. L3 goes first since refreshL2Cache reloads from localCacheDir, which
    		// refreshL3Cache fills. An exception from either refresh stops the loop and leaves
    		// later apps unloaded. Unlike a triggered refresh, level2Cache is not emptied and no
    		// listener is called.
    		if (app != null && instance != null && needRefreshByWhiteList(app, instance)) {
    			appChainL3Cache.put(app, refreshL3Cache(app, instance, model.getType()));
    			invalidateL1Cache(app, refreshL2Cache(app));
    		}
     	}
    }
     
    void init() {
    	// Directories are only ensured when appname is set; with no appname, the L3 and L2
    	// operations still use localCacheDir as given.
    	if (appname != null) {
	    	String appdir = localCacheDir + File.separator + appname;
	    	File cacheAppDir = new File(appdir);
	        File parentDir = new File(localCacheDir);
	        MyFileUtils.ensureDirectory(cacheAppDir);
	        MyFileUtils.ensureDirectory(parentDir);
	        log.info("L3 local cache dir =" + parentDir.getAbsolutePath());
	        log.info("step1 ensure local tmp dir completed");
    	}

        boolean step2 = false;
        boolean step3 = false;
        try {
            log.info("begin init confcenterclient");
            
            // Up to 10 attempts, each with a new ZooKeeper handle and a wait of up to
            // connectTimeOut for SyncConnected; the handle of a failed attempt is closed before the
            // next. An exception from the constructor, the wait or the close ends all attempts at
            // once through the catch below.
            for (int i = 0; i< EtherConstants.INIT_CONNECT_TIMES; i++) {
	        	if (zk != null) zk.close();
	        	zk = new ZooKeeper(connStr, sessionTimeOut, localCallBackModel);
	            
	            // waitUntilState gives false if the state is not reached within connectTimeOut,
	            // which leads to the next attempt.
	            step2 = localCallBackModel.waitUntilState(KeeperState.SyncConnected, connectTimeOut);
	            
	            if (step2) {
	            	break;
	            }
            }
        } catch (Exception e) {
            log.error("step2 Error happen when init zookeeper client-" + e,e);
        }

        // init returns without throwing here, leaving zk on the last unconnected handle, or null
        // if the first constructor threw; setup will then fail in refreshL3Cache.
        if (!step2) {
            log.info("connect zookeeper failed!");
            return;
        }
        log.info("step2 connect to zookeeper completed");

        try {
            // Adds digest credentials to the session before any watch or read is made;
            // CacheRefresher adds the same credentials again after expiry or a reconnect.
            zk.addAuthInfo("digest", "read:PASSWORD".getBytes());
            step3 = true;
        } catch (Exception e) {
            log.error("step3 Error happen when addAutoInfo",e);
        }
        if (!step3) {
            log.error("step3 zk auth failed!");
            return;
        }
        log.info("step3 add auth completed");
        
        //Watch node to get triggered update events.
        for (AppModel model : getAppChain()) {
	        // 监听更新事件的节点
	        String triggerPath = "/" +  MyStringUtils.join(new Object[] { prefix, "control", model.getAppName(), model.getInstance(), "trigger_update" }, "/");
	        // Each app gets its own refresher holding its app, instance and type, since the watch
	        // event carries only the path. ZooKeeper's exists leaves a watch even on a missing
	        // node, which fires when the node is created.
	        CacheRefresher myRefresher = new CacheRefresher();
	        myRefresher.setApp(model.getAppName());
	        myRefresher.setInstance(model.getInstance());
	        myRefresher.setType(model.getType());
	        try {
	            zk.exists(triggerPath, myRefresher);
	            log.info("step4 watch trigger_update completed for " + triggerPath);
	        } catch (Exception e) {
	            log.error("add watcher to trigger update for " + triggerPath + " failed,e=" + e,e);
	            // A failed watch aborts init for the remaining apps and reaches the caller, unlike
	            // the quiet returns above.
	            throw new RuntimeException(e);
	        }
        }
    }
    
    
    /**
     * @brief 映射前台更新前台触发更新事件的回调及重试
     * 
     */
    private class CacheRefresher implements Watcher {

    	private static final long SLEEP_TICK = 1000L;
    	
        /**
         * Adds jitter to retry sleeps: 5000 ms plus 0 to 900 ms in 100 ms steps, so nextInt giving
         * 3 means 5300 ms.
         */
        Random rand = new Random(System.currentTimeMillis());

        private String app;
        private String instance;
        private String type;
        

        public void setApp(String app) {
			this.app = app;
		}

		public void setInstance(String instance) {
			this.instance = instance;
		}

		public void setType(String type) {
			this.type = type;
		}

		// connection watcher used when reconnecting
        private LocalCallBackModel callBackModel = new LocalCallBackModel();

        /**
         * Runs on the ZooKeeper event thread. Watches fire once, so every event ends in
         * resetWatch; only NodeDataChanged refreshes the caches, while creation, deletion and
         * connection-state events just re-arm the watch.
         */
        @Override
        public void process(WatchedEvent event) {

            if (event.getState() == KeeperState.Expired) {
                zk.addAuthInfo("digest", "read:PASSWORD".getBytes());
            }

            if (event.getType() == Event.EventType.NodeDataChanged) {
                refreshCaches();
            }

            resetWatch();
        }

        /**
         * Retries until the watch is set again, so this call, and the event thread running it, can
         * block indefinitely while ZooKeeper stays unreachable.
         */
        protected void resetWatch() {
            // 监听更新事件的节点
            String triggerPath = "/" +  MyStringUtils.join(new Object[] { prefix, "control", app, instance, "trigger_update" }, "/");
            while (true) {
                try {
                    //因为是数据节点变化，事件（通知）是一次性的，为了再次绑定，需要重复这样的流程。
                    zk.exists(triggerPath, this);
                    log.info("reset trigger_update watch success,app=" + appname);
                        return;
                } catch (Exception e) {
                	log.error("add watcher to trigger update failed,e=" + e + ",wait to retrying...",e);
                    try {
                        Thread.sleep(5000L + rand.nextInt(10) * 100);
                        // Only on connection loss or session expiry is the shared zk closed and
                        // replaced by a new session, using this refresher's own connection watcher.
                        // Other errors simply retry on the current handle.
                        if (e instanceof KeeperException.ConnectionLossException || e instanceof KeeperException.SessionExpiredException) {
                            //reconnect
                            try {
                                // The zk field is shared, so getters and every other refresher use
                                // the new session from here on.
                                zk.close();
                                zk = new ZooKeeper(connStr, sessionTimeOut, callBackModel);
                                // The result of the wait is ignored; if the handle is still not
                                // connected, the next exists fails and the loop retries.
                                callBackModel.waitUntilState(KeeperState.SyncConnected, connectTimeOut);
                                zk.addAuthInfo("digest", "read:PASSWORD".getBytes());
                            } catch (IOException e1) {
                                log.error("reconnect error when reset watch",e1);
                            }
                        }
                    } catch (Throwable e1) {
                        log.error("reset trigger_update watch error",e1);
                    }
                }
            }
        }

       // 更新L3Cache，L2Cache
       protected void refreshCaches() {
    	   
    	   // A host left out of the white list keeps its caches as they are; process still re-arms
    	   // the watch afterwards.
    	   if (!needRefreshByWhiteList(app, instance)) {
    		   return ;
    	   }
    	   
        	if (underWork) {
        		return;
        	}

        	/** mark refresh in progress; triggers arriving meanwhile are skipped */
        	underWork = true;
            try {
	        	  //refresh L3 file struct cache
	        	  Set<String> files = refreshL3Cache(app, instance, type);
	        	  appChainL3Cache.put(app, files);

	        	  // This map feeds both the L1 rebuild and the listener dispatch below; it is not
	        	  // stored in level2Cache, which is emptied for every app right after, so the next
	        	  // get(fileName) reloads bytes from the new L3 paths.
	        	  Map<String, byte[]> l2Cache = refreshL2Cache(app);
	        	  
	        	  /** local L1 cache */
	              invalidateL1Cache(app, l2Cache);
	              
	              /** clear L2 cache */
	              level2Cache.clear();
	       
	              //回调
                  Map<String, Set<ChangedCallBack>> myCbs = callbacks.get(app);
	              // With no listeners for this app the method returns inside try; finally still
	              // clears underWork.
	              if(myCbs==null){
	            	  return;
	              }
	         
            	  // A listener that throws ends dispatch for the rest, and the catch below logs
            	  // it; listeners already called are not undone.
            	  for(Entry<String, byte[]> entry : l2Cache.entrySet()){
            		  Set<ChangedCallBack> cbs = myCbs.get(entry.getKey());
            		  if( cbs != null){
		            	for(ChangedCallBack call : cbs){	
		            		// Untyped and "normal" listeners get the bytes decoded as UTF-8, as
		            		// the getters read them. "folder" listeners get the
		            		// Object[] entry of level2CacheForIdFolder, which refreshL2Cache fills
		            		// only for the current app. Any other type gets the raw bytes.
		            		if(!StringUtils.hasText(call.getType())){
		            			//兼容普通文件
		            			call.fileChanged(new String(entry.getValue(), "UTF-8"));
		            		}else if("normal".equals(call.getType())){
		            			call.fileChanged(new String(entry.getValue(), "UTF-8"));
		            		}else if("folder".equals(call.getType())){
		            			call.folderChanged(level2CacheForIdFolder.get(entry.getKey()));
		            		}else{
		            			//default
		            			call.fileChanged(entry.getValue());
		            		}
		            	}//end cbs
            		}//end if
	              }
            	
	              log.info("refresh conf center app=" + app + " success");
	            } catch (Exception e) {
	                log.error("catch refresher work failed, e=" + e, e);
	                return;
	            } finally {
	                // release.
	                underWork = false;
	            }            
        }
    }
    
    /**
     * If init never ran, zk is null and the resulting NullPointerException is caught and logged
     * like any other close failure.
     */
    public void close() {
        try {
           zk.close();
        } catch (Exception e) {
            log.error("close failed, by interrupted,e=" + e, e);
        }
    }
    
    @SuppressWarnings({ "unchecked" })
    public void invalidateL1Cache(String app, Map<String, byte[]> l2Cache) {
    	
    	// Built aside and put in one step, so readers never see a partly parsed app.
    	Map<String, Object> all = new HashMap<String, Object>();
    	
    	/** parse file content to key  value mapping */
    	for (Map.Entry<String, byte[]> entry : l2Cache.entrySet()) {
    		String fileName = entry.getKey();
    		byte[] content = entry.getValue();
    		
    		try {
    			// A file with no retriever, or whose retriever throws
    			// UnsupportedOperationException, gets no L1 keys but stays readable as bytes
    			// through get(fileName). Any other runtime exception escapes and leaves the app's
    			// previous map in place.
    			IConfFileRetriever retriever = chooser.getRetriever(fileName);
                if(retriever == null){
                    continue;
                }
                // Content is decoded as UTF-8 here, as when calling listeners.
                Map<String, Object> l1Result = retriever.retrieveAll(fileName, new String(content, "UTF-8"));
                
                for (Entry<String, Object> entryInner : l1Result.entrySet()) {
                	// File "db.conf" and key "url" give "db.conf/url", the same form get(fileName,
                	// key) builds.
                	String key = fileName + "/" + entryInner.getKey();
                	all.put(key, entryInner.getValue());
                }
                
    		} catch (UnsupportedEncodingException e) {
    			log.error(fileName + ": " + e, e);
            } catch (UnsupportedOperationException e) {
                //ignore
            }
    	}
    	
    	appChainL1Cache.put(app,all);
    	// The memo is replaced rather than cleared, dropping every app's memoized lookups and
    	// whole-file entries; the volatile write makes getters pick up the new map.
    	level1Cache = new ConcurrentHashMap<String,Object> ();
    }
        
    /**
	 * Reloads the L2 cache of an app from the local cache dir.
	 */
	public Map<String, byte[]> refreshL2Cache(String app) {
		ChunkMemoryCacheRefreshOperation operation = new ChunkMemoryCacheRefreshOperation();
		operation.setAppName(app);
		operation.setLocalCacheDir(localCacheDir);
		try {
			Level2CacheHolder holder;
			// keyType picks the node-path or the plain reading of localCacheDir, matching the
			// choice made in refreshL3Cache.
			if(keyType != null && keyType.length() > 0 && "nodepath".equals(keyType)){
				holder = operation.operateNodePath();
			} else {
				holder = operation.operate();
			}
			// Only the current app's folder data is kept; for other apps the holder's folder map
			// is dropped.
			if (app.equals(appname)) {
			  level2CacheForIdFolder = holder.getLevel2CacheForIdFolder();
			}
			return holder.getLevel2Cache();
		} catch (Throwable e) {
			log.error("refresh level2 failed,e=" + e, e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * check need to refresh
	 */
	public boolean needRefreshByWhiteList(String app, String instance) {

        // Refresh is allowed by default: an empty or missing node, or any exception such as no
        // node or an unresolvable host, leaves ret true.
        boolean ret = true;

        Stat outp = new Stat();
        String whiteListPath = getWhiteListPathForCurrentApp(app, instance);
        try {
            byte[] bytes = zk.getData(whiteListPath, false, outp);
            String whiteList = null;
            if (bytes != null) {
                whiteList = new String(bytes, "UTF-8").trim();
            }

            if (!MyStringUtils.hasText(whiteList)) {
                ret = true;
            } else {
            	/**
            	 * white list format is ip1, ip2, ip3
            	 */
            	String[] tokens = whiteList.split(",");
            	boolean checkInIt = false;
            	for (String token : tokens) {
            		token = token.trim();
            		if (MyStringUtils.hasText(token)) {
            			String local = InetAddress.getLocalHost().getHostAddress();
            			String white = InetAddress.getByName(token).getHostAddress();
            			if (MyStringUtils.equals(local, white)) {
            				checkInIt = true;
            				break;
            			}
            		}
            	}
            	ret = checkInIt;
            }
        } catch (Exception e) {
        	log.info(e);
        }
        log.info("need to refresh=" + ret);
        return ret;
	}

	private String getWhiteListPathForCurrentApp(String app, String instance) {
		// Prefix "p", app "a" and instance "i" give "/p/control/a/i/white_list", the parts being
		// joined with "/".
		return "/" + MyStringUtils.join(new Object[] { prefix, "control", app, instance, "white_list" }, "/");
	}
	
	public Set<String> refreshL3Cache(String app, String instance, String type) {
		log.info("starting download conf files");
        Set<String> result = null;
        
        try {
            // The version comes from the instance's current_version node; a missing or blank node
            // falls back to "1.0.0".
            String cvPath = getCurrentVersionPathForCurrentApp(app, instance);  //拿版本号

            Stat outp = new Stat();    
            String cur_ver = null;
            if (zk.exists(cvPath, false) != null) {
	            byte[] bytes = zk.getData(cvPath, false, outp);
	            if (bytes != null) {
	                cur_ver = new String(bytes, "UTF-8").trim();
	            }
            }
            if (cur_ver == null || "".equals(cur_ver)) {
	            cur_ver = "1.0.0";
            }

            if (!MyStringUtils.hasText(cur_ver)) {
            	throw new ErrorConfDataException("current_version node is empty");
            }
            
            // Two profile paths are handed to the download: the base path ends in "online" when
            // type equals it ignoring case, else "base", and the preferred one ends in type as
            // given. Version "1.0.0", app "a" and type "test" give ".../profile/a/1.0.0/base" and
            // ".../profile/a/1.0.0/test".
            String profile_path = getDefaultTypeProfilePathForCurrentApp(cur_ver, app, type);
            
            String prefer_path = getChoosenTypeProfilePathForCurrentApp(cur_ver, app, type);
            
            FileCacheRefreshOperation operation = new FileCacheRefreshOperation();
            operation.setAppName(app);
            operation.setBaseZKPathForVersion(profile_path);
            operation.setPreferZKPathForVersion(prefer_path);
            operation.setLocalCacheDir(localCacheDir);
            operation.setZk(zk);
            
            if(keyType != null && keyType.length() > 0 && "nodepath".equals(keyType)){
            	result = operation.operateNodePath();
            } else {
            	result = operation.operate();
            }
        } catch (Exception e) {
            // Every failure, from ZooKeeper or from files, is rethrown unchecked, which ends
            // setup's loop or a refresh.
            log.error("File cache refresh fail, " + e,e);
            throw new RuntimeException(e);
        }
        return result;
    }

	private String getDefaultTypeProfilePathForCurrentApp(String cur_ver, String app, String type) {
		return "/" + MyStringUtils.join(new Object[] { prefix, "profile", app,cur_ver,(!MyStringUtils.equalsIgnoreCase(type,"online") ? "base" : "online")}, "/");
	}
	
	private String getChoosenTypeProfilePathForCurrentApp(String cur_ver, String app, String type) {
		return "/" + MyStringUtils.join(new Object[] { prefix, "profile",app, cur_ver, type }, "/");
	}

	private String getCurrentVersionPathForCurrentApp(String app, String instance) {
		return "/" + MyStringUtils.join(new Object[] { prefix, "control", app, instance, "current_version" }, "/");
	}

	
	
    /**
     * Checks only the current app's folder map, so folders of other apps in the chain always fail
     * here.
     */
    private void existsInL2Cache(String propName) {
        if (level2CacheForIdFolder.containsKey(propName)) {
            return;
        }
        throw new NotExistsInL2Exception("propName=" + propName);
    }

    @Override
    public String getConfFileAll(String propFileName) {
		try {
			// get throws when no app has the file, so this returns null only on the charset error.
			return new String(get(propFileName),"UTF-8");
		} catch (UnsupportedEncodingException e) {
			log.error("ConfigFile[" + propFileName + "] charset error!", e);
			return null;
		}
    }

    @Override
    public String[] getConfFileAllForPlaceHolder(String propFileName){
    	// A qualified name yields one element; otherwise one slot per app in chain order. Since
    	// i++ is evaluated before the call, an app whose lookup throws leaves null in its own
    	// slot: chain [current, b] with the file only in b gives [null, contents of b].
    	if(propFileName.contains("#")){
    		String[] result = new String[1];
    		result[0] = getConfFileAll(propFileName);
    		return result;
    	}else{
    		String[] result = new String[getAppChain().size()];
    		int i = 0;
    		for (AppModel model : getAppChain()) {
    			String app = model.getAppName();
    			try{
    				result[i++] = getConfFileAll(app+"#"+propFileName);
    			}catch(Exception e){}
    		}
    		return result;
    	}
    }
    
    @Override
    public String getConfString(String propFileName, String key) {
    	// null when the apps are loaded but none has the key; exceptions from get pass through.
    	Object result = get(propFileName,key);
		return result == null ? null : result.toString();
    }

    @Override
    public Integer getConfInt(String propFileName, String key) {
    	Object result = get(propFileName,key);
    	// Parsed from the value's text, so "12.5" or "abc" throws NumberFormatException.
    	return result == null ? null : new Integer(result.toString());
    }

    @Override
    public Long getConfLong(String propFileName, String key) {
    	Object result = get(propFileName,key);
    	return result == null ? null : new Long(result.toString());
    }
    
    @Override
    public BigDecimal getConfBigDecimal(String propFileName, String key){
    	Object result = get(propFileName,key);
    	// BigDecimal keeps the text's scale, so "1.50" stays 1.50 rather than 1.5.
    	return result == null ? null : new BigDecimal(result.toString());
    }
    
    @Override
    public BigInteger getConfBigInteger(String propFileName, String key){
    	Object result = get(propFileName,key);
    	return result == null ? null : new BigInteger(result.toString());
    }    
    
    @SuppressWarnings("unchecked")
    @Override
    public List<Long> getConfLongList(String fileName, String key) {
    	
    	Object result = get(fileName,key);
    	List<Long> ret = new ArrayList<Long>();
    	// A missing key or a non-list value yields an empty list. When the first element is
    	// already a Long the cached list itself is returned, so changes by the caller show up in
    	// later lookups; otherwise each element's text is parsed, so ["1", "2"] becomes [1, 2].
    	if(result instanceof List<?>){
    		if( ((List<?>)result).size()>0){
    			if (((List<?>)result).get(0) instanceof Long) {
    				ret = (List<Long>)result;
    			}else{
    				ret = new ArrayList<Long>();
    				for(Object e: (List<?>)result){
    					ret.add(new Long(e.toString()));
    				}
    			}
    		}else{
    			ret = new ArrayList<Long>();
    		}
    	}
        return ret;
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<String> getConfStringList(String fileName, String key) {
    	
    	Object result = get(fileName,key);
    	List<String> ret = new ArrayList<String>();
    	if(result instanceof List<?>){
    		if( ((List<?>)result).size()>0){
    			// Same rule as the long list; converted elements use ""+e, so a null element
    			// becomes "null".
    			if (((List<?>)result).get(0) instanceof String) {
    				ret = (List<String>)result;
    			}else{
    				ret = new ArrayList<String>();
    				for(Object e: (List<?>)result){
    					ret.add(""+e);
    				}
    			}
    		}else{
    			ret = new ArrayList<String>();
    		}
    	}
    	
        return ret;
    }
    
    @SuppressWarnings("unchecked")
    public List<Integer> getConfIntList(String fileName, String key) {
    	
    	Object v = get(fileName,key);
    	List<Integer> ret = new ArrayList<Integer>();
    	if (v instanceof List<?>) {
    		if(((List<?>)v).size()>0){
    			// Only the first element's type is checked before the cached list is returned as
    			// is.
    			if (((List<?>)v).get(0) instanceof Integer) {
    				ret = (List<Integer>)v;
    			}else{
    				ret = new ArrayList<Integer>();
    				for(Object e: (List<?>)v){
    					ret.add(new Integer(e.toString()));
    				}
    			}
    		}else{
    			ret = new ArrayList<Integer>();
    		}
		}
        return ret;
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public Map<String,String> getConfStringMap(String fileName, String key) {
    	
    	Object v = get(fileName,key);
    	Map<String,String> ret = new LinkedHashMap<String,String>();
    	// Values become their text and keep the source map's iteration order; any non-map value
    	// gives an empty map.
    	if (v instanceof Map<?,?>) {
    		Map<String,Object> src = (Map<String,Object>)v;
    		for(Entry<String,Object> kv: src.entrySet()){
    			ret.put(kv.getKey(),""+kv.getValue());
    		}
		}
    	
    	return ret; 
    }
    
    @Override
    public void addConfListener(String filename, ChangedCallBack closure) {
    	// With "app#file" the file must be in that app's L3 set or existsInL3Cache throws and
    	// nothing is registered. A plain name is registered under every app whose L3 set has it;
    	// apps without it, or without an L3 set, are skipped silently, so a name found nowhere
    	// registers nothing and throws nothing.
    	String[] pair = StringUtils.split(filename, "#");
        if(pair!=null && pair.length>=2){
            existsInL3Cache(pair[0], pair[1]);
            addConfListener(pair[0],pair[1],closure);
        }else{
        	for (AppModel model : getAppChain()) {
        		try {
                    existsInL3Cache(model.getAppName(), filename);
                    addConfListener(model.getAppName(), filename, closure);
        		}catch (Exception e) {
				}
        	}
        }
    }
    
    private synchronized void addConfListener(String app, String filename, ChangedCallBack closure) {
    	// synchronized makes the create-if-absent steps at both map levels atomic against other
    	// registrations.
    	Map<String, Set<ChangedCallBack>> appCallbacks = callbacks.get(app);
        if(appCallbacks==null){
        	callbacks.put(app, appCallbacks=new ConcurrentHashMap<String, Set<ChangedCallBack>>());
        }
        Set<ChangedCallBack> cbs = appCallbacks.get(filename);
        if(cbs==null){
        	appCallbacks.put(filename, cbs=new CopyOnWriteArraySet<ChangedCallBack>());
        }
        // The set keeps listeners in registration order and adds an equal listener only once. It
        // is copied on write, so a refresh on the event thread can walk it meanwhile.
        cbs.add(closure);
    }
	
    /******** 安全get方法的实现 ***********/
    @Override
    public String getConfString(String propFileName, String key, String deft) {
		// Falls back to deft both when the value is null and when the lookup throws;
		// warnWhenUsingDefault only decides whether the exception is logged.
		try {
			String ret = getConfString(propFileName, key);
			return ret==null ? deft : ret;
		} catch (Exception e) {
			if (warnWhenUsingDefault) {
				log.warn("use deft value, because propFileName=" + propFileName + ",key=" + key + ",e=" + e);
			}
			return deft;
		}
    }

	@Override
    public Integer getConfInt(String propFileName, String key, Integer deft) {
		try {
			// Same fallback as the string getter; a non-numeric value also falls back to deft
			// through its NumberFormatException.
			Integer ret = getConfInt(propFileName, key);
			return ret==null ? deft : ret;
		} catch (Exception e) {
			if (warnWhenUsingDefault) {
				log.warn("use deft value, because propFileName=" + propFileName + ",key=" + key + ",e=" + e);
			}
			return deft;
		}
    }
	
	@Override
	public BigDecimal getConfBigDecimal(String propFileName, String key, BigDecimal deft){
		try {
			BigDecimal ret = getConfBigDecimal(propFileName, key);
			return ret==null ? deft : ret;
		} catch (Exception e) {
			if (warnWhenUsingDefault) {
				log.warn("use deft value, because propFileName=" + propFileName + ",key=" + key + ",e=" + e);
			}
			return deft;
		}
    }

	
	@Override
	public BigInteger getConfBigInteger(String propFileName, String key, BigInteger deft){
		try {
			BigInteger ret = getConfBigInteger(propFileName, key);
			return ret==null ? deft : ret;
		} catch (Exception e) {
			if (warnWhenUsingDefault) {
				log.warn("use deft value, because propFileName=" + propFileName + ",key=" + key + ",e=" + e);
			}
			return deft;
		}
    }	
	
	@Override
    public Long getConfLong(String propFileName, String key, Long deft) {
		try {
			Long ret = getConfLong(propFileName, key);
			return ret==null ? deft : ret;
		} catch (Exception e) {
			if (warnWhenUsingDefault) {
				log.warn("use deft value, because propFileName=" + propFileName + ",key=" + key + ",e=" + e);
			}
			return deft;
		}
    }
    
    @Override
    public List<Long> getConfLongList(String idFileName, List<Long> deft) {
    	
        // Unlike the scalar getters, deft is used only when the lookup throws; whatever list the
        // retriever produced is returned as is.
        List<Long> ret = deft;
        try {
                ret = getConfLongList(idFileName);
        } catch (Exception e) {
	        if (warnWhenUsingDefault) {
		        log.warn("use deft value, because idFileName=" + idFileName + ",e=" + e);
	        }
        }
        return ret;
    }
    
    @Override
    public List<Long> getConfLongList(String fileName, String key, List<Long> deft) {
    	
        List<Long> ret = deft;
        try {
                // A missing key gives an empty list, not deft, since the inner getter returns an
                // empty list; deft only replaces exceptions.
                ret = getConfLongList(fileName, key);
        } catch (Exception e) {
	        if (warnWhenUsingDefault) {
		        log.warn("use deft value, because propFileName=" + fileName + ",key=" + key + ",e=" + e);
	        }
        }
        return ret;
    }
    
    @Override
    public List<String> getConfStringList(String fileName, String key, List<String> deft) {
    	
        List<String> ret = deft;
        try {
                ret = getConfStringList(fileName, key);
        } catch (Exception e) {
	        if (warnWhenUsingDefault) {
		        log.warn("use deft value, because propFileName=" + fileName + ",key=" + key + ",e=" + e);
	        }
        }
        return ret;
    }
    
    @Override
    public List<Integer> getConfIntList(String fileName, String key, List<Integer> deft) {
    	
        List<Integer> ret = deft;
        try {
                ret = getConfIntList(fileName, key);
        } catch (Exception e) {
	        if (warnWhenUsingDefault) {
		        log.warn("use deft value, because propFileName=" + fileName + ",key=" + key + ",e=" + e);
	        }
        }
        return ret;
    }

    @Override
    public Map<String, String> getConfStringMap(String fileName, String key,Map<String, String> deft) {
    	
        Map<String, String> ret = deft;
        try {
                ret = getConfStringMap(fileName, key);
        } catch (Exception e) {
	        if (warnWhenUsingDefault) {
		        log.warn("use deft value, because propFileName=" + fileName + ",key=" + key + ",e=" + e);
	        }
        }
        return ret;
    }

    @Override
    public Map<String, List<Long>> getFolderIdList(String folderName) {
        // Rebuilt on every call and never memoized in level1Cache. The retriever must be an
        // IdListConfRetriever, and each content string is parsed on its own with a null file name.
        IConfFileRetriever retriever = chooser.getRetriever(folderName);
        if(retriever==null){
            throw new ErrorConfNameException("No suitable retriever for this file name");
        }
        if(!(retriever instanceof IdListConfRetriever)){
            throw new ErrorConfNameException("It is not folder of idlist");
        }
        // Throws NotExistsInL2Exception for folders not in the current app's map, before the array
        // casts below.
        existsInL2Cache(folderName);
        
        String[] names = (String[])level2CacheForIdFolder.get(folderName)[0];
        String[] datas = (String[])level2CacheForIdFolder.get(folderName)[1];
        // An empty folder yields null rather than an empty map.
        if(names==null||names.length==0){
            return null;
        }
        // Names and contents pair by index, so unequal lengths are rejected before any parsing.
        if(names.length!=datas.length){
            throw new RuntimeException("wrong");
        }
        Map<String, List<Long>> ret = new HashMap<String, List<Long>>();
        for(int i=0;i<names.length;i++){
            ret.put(names[i], retriever.retrieveLongList(null, datas[i], null));
        }
        return ret;
    }
    
    @Override
    public Map<String, List<String>> getFolderStringList(String folderName) {
        IConfFileRetriever retriever = chooser.getRetriever(folderName);
        if(retriever==null){
            throw new ErrorConfNameException("No suitable retriever for this file name");
        }
        if(!(retriever instanceof IdListConfRetriever)){
            throw new ErrorConfNameException("It is not folder of idlist");
        }
        existsInL2Cache(folderName);
        
        String[] names = (String[])level2CacheForIdFolder.get(folderName)[0];
        String[] datas = (String[])level2CacheForIdFolder.get(folderName)[1];
        if(names==null||names.length==0){
            return null;
        }
        if(names.length!=datas.length){
            throw new RuntimeException("wrong");
        }
        // Same checks as getFolderIdList, with each content string parsed into strings.
        Map<String, List<String>> ret = new HashMap<String, List<String>>();
        for(int i=0;i<names.length;i++){
            ret.put(names[i], retriever.retrieveStringList(null, datas[i], null));
        }
        return ret;
    }
    
    public Map<String, List<String>> getFolderMapList(String folderName,Map<String, List<String>> deft) {

    	// deft replaces only exceptions; whatever map the folder getter builds is returned as is.
    	Map<String, List<String>> ret = deft;
        try {
                ret = getFolderMapList(folderName);
        } catch (Exception e) {
	        if (warnWhenUsingDefault) {
		        log.warn("use deft value, because propFileName=" + folderName + ",e=" + e);
	        }
        }
        return ret;
    }

    @Override
    public Set<String> getConfStringSet(String fileName, Set<String> deft) {
        Set<String> ret = deft;
        try {
                ret = getConfStringSet(fileName);
        } catch (Exception e) {
            if (warnWhenUsingDefault) {
                log.warn("use default value, because fileName=" + fileName + ",e=" + e);
            }
        }
        return ret;
    }

	@Override
	public Properties getConfProperty(String fileName) {
		// getConfBytes throws rather than returning null when no app has the file.
		byte[] bytes = getConfBytes(fileName);
		if(bytes!=null){
			Properties prop = new Properties();
			InputStream ins = new ByteArrayInputStream(bytes);
			try {
				// The bytes are read as UTF-8, as by the getters.
				prop.load(new InputStreamReader(ins, "UTF-8"));
				return prop;
			} catch (IOException e) {
				log.warn("load file bytes error "+fileName,e);
				return null ;
			}
		}
		return null ;
	}

	@Override
	public byte[] getConfBytes(String fileName) {
		// Returns the array held in level2Cache, not a copy, so a caller that writes to it changes
		// what later readers get until the next refresh.
		return get(fileName);
	}
    
	/**
     * Parses a whole id file into a list of longs, cached in L1.
     */
	@SuppressWarnings("unchecked")
    public List<Long> getConfLongList(String idFileName) {
    	
    	// The suffix keeps the whole-file list apart from per-key values in the same memo; the
    	// instanceof check recomputes it if that key holds something else. The memo lasts until
    	// the next L1 rebuild.
    	String cacheKey = idFileName + "/_INNER_WHOLE_FILE";
        if (level1Cache.containsKey(cacheKey) && level1Cache.get(cacheKey) instanceof List) {
            return (List<Long>)level1Cache.get(cacheKey);
        }
        IConfFileRetriever retriever = chooser.getRetriever(idFileName);
        if(retriever==null){
            throw new ErrorConfNameException("No suitable retriever for this file name");
        }
        // The file is read through get(fileName), so a level2Cache miss is loaded from L3.
        try {
			List<Long> ret = retriever.retrieveLongList(idFileName,new String(get(idFileName),"UTF-8"),null);
			 level1Cache.put(cacheKey, ret);
			return ret;
		} catch (UnsupportedEncodingException e) {
			log.error("ConfigFile[" + idFileName + "] charset error!", e);
			return null;
		}

    }
	
	@SuppressWarnings("unchecked")
	public Set<String> getConfStringSet(String idFileName) {

    	// A different suffix from the list getter, so the list and set views of one file are
    	// memoized side by side.
    	String cacheKey = idFileName + "/_INNER_WHOLE_FILE_SET";
        if (level1Cache.containsKey(cacheKey) && level1Cache.get(cacheKey) instanceof Set) {
            return (Set<String>)level1Cache.get(cacheKey);
        }
        IConfFileRetriever retriever = chooser.getRetriever(idFileName);
        if(retriever==null){
            throw new ErrorConfNameException("No suitable retriever for this file name");
        }
        try {
			Set<String> ret = retriever.retrieveStringSet(idFileName,new String(get(idFileName),"UTF-8"));
			 level1Cache.put(cacheKey, ret);
			return ret;
		} catch (UnsupportedEncodingException e) {
			log.error("ConfigFile[" + idFileName + "] charset error!", e);
			return null;
		}

    }	

    @SuppressWarnings("unchecked")
    public Map<String, List<String>> getFolderMapList(String folderName) {
        // Its own cache key, so the map of getFolderMap is never returned in place of this one.
        String cacheKey = folderName + "/_INNER_IDS_FOLDER_LIST";
        // Only a non-null retriever is required here, without getFolderIdList's
        // IdListConfRetriever check; names and contents go to the retriever as they are.
        if (level1Cache.containsKey(cacheKey) && level1Cache.get(cacheKey) instanceof Map) {
            return (Map<String, List<String>>)level1Cache.get(cacheKey);
        }
        IConfFileRetriever retriever = chooser.getRetriever(folderName);
        if(retriever==null){
            throw new ErrorConfNameException("No suitable retriever for this file name");
        }
        existsInL2Cache(folderName);
        
        String[] names = (String[])level2CacheForIdFolder.get(folderName)[0];
        String[] datas = (String[])level2CacheForIdFolder.get(folderName)[1];
        
        Map<String, List<String>> ret = retriever.retrieveFolderMapList(folderName,names,datas);
        level1Cache.put(cacheKey, ret);
        return ret;
    }
    
    @SuppressWarnings("unchecked")
    public Map<String, String> getFolderMap(String folderName) {
        // Memoized under its own suffix until the next L1 rebuild replaces level1Cache.
        String cacheKey = folderName + "/_INNER_IDS_FOLDER";
        if (level1Cache.containsKey(cacheKey) && level1Cache.get(cacheKey) instanceof Map) {
            return (Map<String, String>)level1Cache.get(cacheKey);
        }
        IConfFileRetriever retriever = chooser.getRetriever(folderName);
        if(retriever==null){
            throw new ErrorConfNameException("No suitable retriever for this file name");
        }
        existsInL2Cache(folderName);
        
        String[] names = (String[])level2CacheForIdFolder.get(folderName)[0];
        String[] datas = (String[])level2CacheForIdFolder.get(folderName)[1];
        
        Map<String, String> ret = retriever.retrieveFolderMap(folderName,names,datas);
        level1Cache.put(cacheKey, ret);
        return ret;
    }
    
	@Override
	public Set<String> getFolderFileNames(String folderName) {
		// A LinkedHashSet keeps the folder's name order and drops duplicate names.
		Set<String> ret = new LinkedHashSet<String>();

		existsInL2Cache(folderName);

		String[] names = (String[]) level2CacheForIdFolder.get(folderName)[0];

		Collections.addAll(ret, names);
		return ret;
	}
    
    public Map<String, String> getFolderMap(String folderName,Map<String, String> deft) {

    	// deft replaces only exceptions, such as a folder missing from the current app's map.
    	Map<String, String> ret = deft;
        try {
                ret = getFolderMap(folderName);
        } catch (Exception e) {
	        if (warnWhenUsingDefault) {
		        log.warn("use deft value, because folderName=" + folderName + ",e=" + e);
	        }
        }
        return ret;
    }

	@Override
	public List<Integer> getConfIntListForNodePath(String fileName) {
		// Each node-path getter has its own cache key. Unlike the whole-file getters, these go
		// through get(fileName), so a cache miss is loaded from L3.
		String cacheKey = fileName + "/_INNER_INT_LIST";
        if (level1Cache.containsKey(cacheKey) && level1Cache.get(cacheKey) instanceof List) {
            return (List<Integer>)level1Cache.get(cacheKey);
        }
		IConfFileRetriever retriever = chooser.getRetriever(fileName);
        if(retriever==null){
            throw new ErrorConfNameException("No suitable retriever for this file name");
        }
        try {
			List<Integer> ret = retriever.retrieveIntegerList(fileName,new String(get(fileName),"UTF-8"),null);
			level1Cache.put(cacheKey, ret);
			return ret;
		} catch (UnsupportedEncodingException e) {
			log.error("ConfigFile[" + fileName + "] charset error!", e);
			return null;
		}
	}

	@Override
	public List<Long> getConfLongListForNodePath(String fileName) {
		// Memoized under a different suffix from getConfLongList(idFileName), so both can hold
		// results for one name.
		String cacheKey = fileName + "/_INNER_LONG_LIST";
        if (level1Cache.containsKey(cacheKey) && level1Cache.get(cacheKey) instanceof List) {
            return (List<Long>)level1Cache.get(cacheKey);
        }
		IConfFileRetriever retriever = chooser.getRetriever(fileName);
        if(retriever==null){
            throw new ErrorConfNameException("No suitable retriever for this file name");
        }
        try {
			List<Long> ret = retriever.retrieveLongList(fileName,new String(get(fileName),"UTF-8"),null);
			level1Cache.put(cacheKey, ret);
			return ret;
		} catch (UnsupportedEncodingException e) {
			log.error("ConfigFile[" + fileName + "] charset error!", e);
			return null;
		}
	}

	@Override
	public List<String> getConfStringListForNodePath(String fileName) {
		// The retriever gets the file text decoded as UTF-8 and a null third argument, as in the
		// other node-path getters.
		String cacheKey = fileName + "/_INNER_STRING_LIST";
        if (level1Cache.containsKey(cacheKey) && level1Cache.get(cacheKey) instanceof List) {
            return (List<String>)level1Cache.get(cacheKey);
        }
		IConfFileRetriever retriever = chooser.getRetriever(fileName);
        if(retriever==null){
            throw new ErrorConfNameException("No suitable retriever for this file name");
        }
        try {
			List<String> ret = retriever.retrieveStringList(fileName,new String(get(fileName),"UTF-8"),null);
			level1Cache.put(cacheKey, ret);
			return ret;
		} catch (UnsupportedEncodingException e) {
			log.error("ConfigFile[" + fileName + "] charset error!", e);
			return null;
		}
	}
}
