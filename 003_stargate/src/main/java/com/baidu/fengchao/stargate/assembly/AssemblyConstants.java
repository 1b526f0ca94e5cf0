/*
 * Names the configuration property keys, each prefixed "stargate.", for the registry (address,
 * path, backup, connection and session timeouts, username and password) and for the protocol (its
 * name, a direct port, and minimum and maximum port bounds).
 */
package com.baidu.fengchao.stargate.assembly;

/**
 * assembly配置文件中的配置项
 */
public interface AssemblyConstants {

    public static final String KEY_REGISTRY_ADDRESS = "stargate.registry.address";
    public static final String KEY_REGISTRY_PATH = "stargate.registry.path";
    public static final String KEY_REGISTRY_BACKUP = "stargate.registry.backup";
    public static final String KEY_REGISTRY_CONNECTION_TIMEOUT = "stargate.registry.connection.timeout";
    public static final String KEY_REGISTRY_SESSION_TIMEOUT = "stargate.registry.session.timeout";
    public static final String KEY_REGISTRY_USERNAME = "stargate.registry.username";
    public static final String KEY_REGISTRY_PASSWORD = "stargate.registry.password";

    public static final String KEY_PROTOCOL_NAME = "stargate.protocol.name";
    /**
     * The direct port and the min/max bounds are separate keys; nothing here decides which one
     * applies when both are present.
     */
    public static final String KEY_PROTOCOL_PORT_DIRECT = "stargate.protocol.port.direct";
    public static final String KEY_PROTOCOL_PORT_MIN = "stargate.protocol.port.min";
    public static final String KEY_PROTOCOL_PORT_MAX = "stargate.protocol.port.max";

}
