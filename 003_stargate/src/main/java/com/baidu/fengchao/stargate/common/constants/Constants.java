package com.baidu.fengchao.stargate.common.constants;

/**
 * Defaults of the Netty business thread pools (MemoryAwareThreadPoolExecutor), used when the URI
 * does not set nettyclient.bizexecutor.* / nettyserver.bizexecutor.*. Memory sizes are in bytes.
 */
public interface Constants {

    int DEFAULT_NETTYCLIENT_BIZ_EXECUTOR_POOL_SIZE = 16;

    long DEFAULT_NETTYCLIENT_BIZ_EXECUTOR_MAX_CHANNEL_MEM = 16L * 1024 * 1024;

    long DEFAULT_NETTYCLIENT_BIZ_EXECUTOR_MAX_TOTAL_MEM = 256L * 1024 * 1024;

    int DEFAULT_NETTYSERVER_BIZ_EXECUTOR_POOL_SIZE = 64;

    long DEFAULT_NETTYSERVER_BIZ_EXECUTOR_MAX_CHANNEL_MEM = 32L * 1024 * 1024;

    long DEFAULT_NETTYSERVER_BIZ_EXECUTOR_MAX_TOTAL_MEM = 512L * 1024 * 1024;
}
