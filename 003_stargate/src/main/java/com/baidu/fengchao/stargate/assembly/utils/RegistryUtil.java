package com.baidu.fengchao.stargate.assembly.utils;

import com.baidu.fengchao.stargate.common.URI;
import com.baidu.fengchao.stargate.common.utils.LocalCacheUtils;

/**
 * 注册中心地址工具类
 */
public class RegistryUtil {

    /**
     * 封装Registry填入的地址，形成RegistryCenter的工程需要的地址
     */
    public static URI getAddress() {
        // The address and path must already be cached by the registry parser before this runs.
        String ip = LocalCacheUtils.get("stargate.registry.address");
        if (ip.endsWith("/")) {
            // One trailing slash on the address and one leading slash on the path are removed. For
            // example, "zk:2181/" and "/sg" join as "zk:2181/sg".
            ip = ip.substring(0, ip.length() - 1);
        }
        String path = LocalCacheUtils.get("stargate.registry.path");
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        URI.Builder uriBuilder = new URI.Builder(ip + "/" + path);
        // Optional settings are added only when non-blank. The XML connectionTimeout and
        // sessionTimeout become the URI params "connect.timeout" and "session.timeout".
        String backup = LocalCacheUtils.get("stargate.registry.backup");
        if (null != backup && !backup.trim().equals("")) {
            uriBuilder.param("backup", backup);
        }

        String connectionTimeout = LocalCacheUtils.get("stargate.registry.connection.timeout");
        if (null != connectionTimeout && !connectionTimeout.trim().equals("")) {
            uriBuilder.param("connect.timeout", connectionTimeout);
        }

        String sessionTimeout = LocalCacheUtils.get("stargate.registry.session.timeout");
        if (null != sessionTimeout && !sessionTimeout.trim().equals("")) {
            uriBuilder.param("session.timeout", sessionTimeout);
        }

        String username = LocalCacheUtils.get("stargate.registry.username");
        if (null != username && !username.trim().equals("")) {
            uriBuilder.username(username);
        }
        String password = LocalCacheUtils.get("stargate.registry.password");
        if (null != password && !password.trim().equals("")) {
            uriBuilder.password(password);
        }

        return uriBuilder.build();
    }

}
