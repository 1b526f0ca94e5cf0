/*
 * Builds and caches one configuration-center client per properties resource name. The first call
 * for a name loads that resource through the context class loader and copies its settings into a
 * new ConfCenterClientImpl. It then parses the optional app chain and runs init and setup before
 * publishing the client in the shared map. Later calls, from any thread, get the cached instance.
 */
package com.baidu.fengchao.ether.impl;

import com.baidu.fengchao.ether.api.IConfCenterClient;
import com.baidu.fengchao.ether.confparser.RetrieverChooser;
import com.baidu.fengchao.ether.dto.AppModel;
import com.baidu.fengchao.ether.util.SystemPropertiesUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class ConfCenterClientFactory {
    /**
     * Keyed by the resource name exactly as passed, so two spellings of one file give two clients.
     */
    static Map<String, IConfCenterClient> inst = new ConcurrentHashMap<String, IConfCenterClient>();

    /**
     * 获得配置中心的代理
     *
     * @param propFile 配置文件名称
     * @return IConfCenterClient的子类对象
     */
    public static IConfCenterClient getConfCenterClient(String propFile) {
        // The unlocked check skips the class lock once a client exists; the second check inside
        // the lock stops two racing threads from both building one.
        if (!inst.containsKey(propFile)) {
            synchronized (ConfCenterClientFactory.class) {
                if (!inst.containsKey(propFile)) {
                    ClassLoader cl = Thread.currentThread()
                            .getContextClassLoader();
                    Properties p = new Properties();
                    // A missing resource gives a null stream, which Properties.load rejects; that
                    // and any read failure are rethrown as an Error.
                    try (InputStream propIn = cl.getResourceAsStream(propFile)) {
                        p.load(propIn);
                    } catch (Throwable e) {
                        throw new Error(e);
                    }
                    ConfCenterClientImpl new_inst = new ConfCenterClientImpl();
                    RetrieverChooser chooser = new RetrieverChooser(p);
                    new_inst.setChooser(chooser);
                    // connect.timeout and session.timeout must hold integers; a missing value
                    // makes parseInt throw, and no client is cached.
                    new_inst.setConnectTimeOut(Integer.parseInt(p.getProperty(
                            "connect.timeout")));
                    new_inst.setSessionTimeOut(Integer.parseInt(p.getProperty(
                            "session.timeout")));
                    new_inst.setConnStr(p.getProperty("zookeeper.servers"));
                    new_inst.setPrefix(p.getProperty("prefix"));
                    new_inst.setAppname(p.getProperty("appname"));
                    new_inst.setInstanceName(p.getProperty("instance"));
                    new_inst.setType(p.getProperty("type"));
                    new_inst.setKeyType(p.getProperty("keytype"));

                    List<AppModel> lst = new ArrayList<AppModel>();
                    String app = p.getProperty("app.chain");
                    if (app == null && p.getProperty("appname") == null) {
                        throw new NullPointerException(
                                "appname or app.chain are both empty! what the fuck are you doing !!");
                    }
                    if (app != null) {
                        // Units are split on ';', each "name:instance:type"; "a:x:online;b:y"
                        // yields one model for a, since "b:y" has fewer than three parts, and
                        // "c::base" keeps instance "default" because AppModel ignores empty
                        // values.
                        String[] units = app.split(";");
                        for (String unit : units) {
                            String[] inner = unit.split(":");
                            if (inner.length >= 3) {
                                AppModel innerModel = new AppModel();
                                innerModel.setAppName(inner[0]);
                                innerModel.setInstance(inner[1]);
                                innerModel.setType(inner[2]);
                                lst.add(innerModel);
                            }
                        }
                    }
                    new_inst.setAppChain(lst);
                    new_inst.setLocalCacheDir(SystemPropertiesUtils.replaceProperty(p.
                            getProperty("l3cache.dir")));
                    new_inst.setWarnWhenUsingDefault(Boolean.parseBoolean(p.getProperty(
                            "warn.when.using.default", "false")));

                    // init and setup both run before the put, so no thread gets a client from the
                    // map before both have finished.
                    new_inst.init();
                    new_inst.setup();
                    inst.put(propFile, new_inst);
                }
            }
        }
        return inst.get(propFile);
    }
}
