/*
 * Shared string, size and count constants for configuration-center node names, defaults and
 * local-cache handling; the class holds only static final values and is never instantiated by the
 * shown code.
 */
package com.baidu.fengchao.ether.constant;

public class EtherConstants {
    /**
     * 各业务线在配置中心上挂载的根节点目录
     */
    public static final String CONTROL_ROOT = "control";
    public static final String PROFILE_ROOT = "profile";

    /**
     * 父节点
     */
    public static final String PARENT_ROOT = "parent";
    public static final String PARENT_INSTANCE = "default";
    public static final String DEFAULT_VERSION = "1.0.0";

    /**
     * 当前使用的版本节点
     */
    public static final String CURRENT_VERSION_NODE = "current_version";

    /**
     * 触发更新的节点
     */
    public static final String TRIGGER_UPDATE_NODE = "trigger_update";

    /**
     * 配置类型节点
     */
    public static final String ONLINE_TYPE = "online";
    public static final String BASE_TYPE = "base";

    /**
     * ChunkMemoryCacheRefreshOperation uses this to rebuild node paths from local cache file
     * paths, in place of the platform's file separator.
     */
    public static final String ZK_PATH_SEPARATOR = "/";

    /**
     * 默认字符集
     */
    public final static String CHARSET = "UTF-8";
    public static final int INIT_CONNECT_TIMES = 10;
    public static final Long SCHEDULE_INTERVAL = 600000L;
    /**
     * 线上环境的白名单
     */
    public static final String WHITE_LIST_NODE = "white_list";

    /**
     * 配置节点在zookeeper里面的目录
     */
    public static final String KEY_TYPE_NODEPATH = "nodepath";

    public static final String RD_AUTH_ID = "read:sodies";

    /**
     * buffer.length
     */
    public static final int BUFFER_LENGTH_MAX = 2 * 1024 * 1024;

    public static final String APP_SPLITTER = "#";
}
