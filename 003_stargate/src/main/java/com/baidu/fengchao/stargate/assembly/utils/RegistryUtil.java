/*
 * Builds the registry-center URI from the values RegistryDefinitionParser cached. It must run
 * after the <registry> element has been parsed and expects the address and path to be present. The
 * two are joined with a single slash, and each optional setting is added only when it is
 * non-blank.
 */
package com.baidu.fengchao.stargate.assembly.utils;

import com.baidu.fengchao.stargate.assembly.AssemblyConstants;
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
        String ip = LocalCacheUtils.get(AssemblyConstants.KEY_REGISTRY_ADDRESS);
        // Trimming one trailing slash from the address and one leading slash from the path makes
        // "a/" and "/b" join as "a/b" rather than "a//b".
        if (ip.endsWith("/")) {
            ip = ip.substring(0, ip.length() - 1);
        }
        String path = LocalCacheUtils.get(AssemblyConstants.KEY_REGISTRY_PATH);
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        URI.Builder uriBuilder = new URI.Builder(ip + "/" + path);
        // The optional settings become params named backup, connect.timeout and session.timeout,
        // while the username and password are set through their own builder methods.
        String backup = LocalCacheUtils.get(AssemblyConstants.KEY_REGISTRY_BACKUP);
        if (null != backup && !backup.trim().equals("")) {
            uriBuilder.param("backup", backup);
        }

        String connectionTimeout = LocalCacheUtils.get(AssemblyConstants.KEY_REGISTRY_CONNECTION_TIMEOUT);
        if (null != connectionTimeout && !connectionTimeout.trim().equals("")) {
            uriBuilder.param("connect.timeout", connectionTimeout);
        }

        String sessionTimeout = LocalCacheUtils.get(AssemblyConstants.KEY_REGISTRY_SESSION_TIMEOUT);
        if (null != sessionTimeout && !sessionTimeout.trim().equals("")) {
            uriBuilder.param("session.timeout", sessionTimeout);
        }

        String username = LocalCacheUtils.get(AssemblyConstants.KEY_REGISTRY_USERNAME);
        if (null != username && !username.trim().equals("")) {
            uriBuilder.username(username);
        }
        String password = LocalCacheUtils.get(AssemblyConstants.KEY_REGISTRY_PASSWORD);
        if (null != password && !password.trim().equals("")) {
            uriBuilder.password(password);
        }

        return uriBuilder.build();
    }

}
