/*
 * Holds process-wide consumer defaults in one eagerly created instance, which
 * ReferenceBean.getParams reads for each setting the binding leaves unset. Fields start at zero or
 * null, which getParams treats as unset, and the setters store values without any checks.
 */
package com.baidu.fengchao.stargate.assembly.spring.schema.bean;

/**
 * 消费端全局通用的配置项目
 */
public class ReferenceGlobalConfig {

    /**
     * The instance is created when the class is initialized, so getInstance never returns null and
     * every caller shares this one object. A proxy's parameters are copied into a map when it is
     * built, so later changes here do not reach that proxy.
     */
    private static final ReferenceGlobalConfig instance = new ReferenceGlobalConfig();

    public static final ReferenceGlobalConfig getInstance() {
        return instance;
    }

    /**
     * The private constructor keeps instance as the only object of this class.
     */
    private ReferenceGlobalConfig() {
    }

    /*
     * 远程方法调用协议相关
     */
    private int port = -1;
    /**
     * The port fields default to -1 rather than 0, and getParams does not read port, portMin or
     * portMax.
     */
    private int portMin = -1;
    private int portMax = -1;

    /*
     * 路由规则相关
     */
    private String router; // 路由器
    /**
     * getParams forwards this as priority only when it is above zero.
     */
    private int routerPriority; // 路由优先级
    private String routerIdRuleLoc; // 消费端规则生成：HEADER（放入请求消息头），ATTACHMENT（作为参数放入请求）
    private String routerIdRuleBuild; // 消费端规则生成：PLAIN（值即为ID），FORMAT（ID需要根据index组合）
    private String rourerIdSrcAccess; // 消费端规则生成：FIELD（从域获取）GETTER（从getter函数获取）
    /**
     * This is kept as a String and forwarded as-is, so nothing here checks that it is a number.
     */
    private String routerIdSrcIndex; // 消费端规则生成：index为参数的下标，从0开始 -1代表对象本身

    /*
     * 客户端业务线程池相关参数
     */
    // 业务线程池大小
    private long executorPoolSize;
    // 业务线程池总内存大小
    private long executorMaxMemorySize;
    // 单通道阻塞最大内存
    private long executorChannelMaxMemorySize;
    // 业务线程的存活时间
    private long executorKeepAliveTime;

    /*
     * 集群管理相关参数
     */
    // 服务状态的过期时间
    private long statusExpireTime;
    // 快速失败开关及策略
    private int failedCheck;
    /*
     * 客户端过滤器
     */
    private String filter;
    /**
     * 其他相关参数配置
     */
    // 消费端全局的调用超时时间
    private long callTimeout;
    // 消费端全局的并发请求超时时间
    private int concurrentTimeout;
    // 消费端全局的并发连接限制
    private int connections;
    // 消费端全局的集群容错模式
    private String cluster;
    // 消费端全局的负载均衡算法
    private String loadBalance;
    // 服务隔离查询重试次数
    private int retryTimes;
    // 服务隔离查询重试 周期间隔
    private int retryPeriod;
    // 消费端全局的直连URL
    private String directURL;
    // 检查自服务的可用性
    private String clusterAvailableCheck;

    // Getter,Setter

    public int getConcurrentTimeout() {
        return concurrentTimeout;
    }

    /**
     * concurrentTimeout is forwarded as active.timeout and callTimeout as call.timeout, each only
     * when it is above zero.
     */
    public void setConcurrentTimeout(int concurrentTimeout) {
        this.concurrentTimeout = concurrentTimeout;
    }

    public long getCallTimeout() {
        return callTimeout;
    }

    public void setCallTimeout(long callTimeout) {
        this.callTimeout = callTimeout;
    }

    public int getConnections() {
        return connections;
    }

    /**
     * Forwarded under the key actives, not connections.
     */
    public void setConnections(int connections) {
        this.connections = connections;
    }

    public String getLoadBalance() {
        return loadBalance;
    }

    public void setLoadBalance(String loadBalance) {
        this.loadBalance = loadBalance;
    }

    public String getCluster() {
        return cluster;
    }

    /**
     * ReferenceBean picks its cluster from the binding only, so this global value does not feed
     * the failfast fallback there.
     */
    public void setCluster(String cluster) {
        this.cluster = cluster;
    }

    public int getRetryTimes() {
        return retryTimes;
    }

    public void setRetryTimes(int retryTimes) {
        this.retryTimes = retryTimes;
    }

    public String getRouter() {
        return router;
    }

    public void setRouter(String router) {
        this.router = router;
    }

    public String getDirectURL() {
        return directURL;
    }

    /**
     * getParams does not fall back to this value; a consumer takes the direct path only when its
     * own binding has a direct URL.
     */
    public void setDirectURL(String directURL) {
        this.directURL = directURL;
    }

    public int getRouterPriority() {
        return routerPriority;
    }

    public void setRouterPriority(int routerPriority) {
        this.routerPriority = routerPriority;
    }

    public String getRouterIdRuleLoc() {
        return routerIdRuleLoc;
    }

    public void setRouterIdRuleLoc(String routerIdRuleLoc) {
        this.routerIdRuleLoc = routerIdRuleLoc;
    }

    public String getRouterIdRuleBuild() {
        return routerIdRuleBuild;
    }

    public void setRouterIdRuleBuild(String routerIdRuleBuild) {
        this.routerIdRuleBuild = routerIdRuleBuild;
    }

    public String getRourerIdSrcAccess() {
        return rourerIdSrcAccess;
    }

    public void setRourerIdSrcAccess(String rourerIdSrcAccess) {
        this.rourerIdSrcAccess = rourerIdSrcAccess;
    }

    public String getRouterIdSrcIndex() {
        return routerIdSrcIndex;
    }

    public void setRouterIdSrcIndex(String routerIdSrcIndex) {
        this.routerIdSrcIndex = routerIdSrcIndex;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setPortMin(int portMin) {
        this.portMin = portMin;
    }

    public void setPortMax(int portMax) {
        this.portMax = portMax;
    }

    public int getPort() {
        return port;
    }

    public int getPortMin() {
        return portMin;
    }

    public int getPortMax() {
        return portMax;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public long getExecutorPoolSize() {
        return executorPoolSize;
    }

    /**
     * The four executor values are longs, forwarded under nettyclient.bizexecutor.* keys as
     * decimal strings when above zero. A negative value is stored as is, and getParams then treats
     * it like unset.
     */
    public void setExecutorPoolSize(long executorPoolSize) {
        this.executorPoolSize = executorPoolSize;
    }

    public long getExecutorMaxMemorySize() {
        return executorMaxMemorySize;
    }

    public void setExecutorMaxMemorySize(long executorMaxMemorySize) {
        this.executorMaxMemorySize = executorMaxMemorySize;
    }

    public long getExecutorChannelMaxMemorySize() {
        return executorChannelMaxMemorySize;
    }

    public void setExecutorChannelMaxMemorySize(long executorChannelMaxMemorySize) {
        this.executorChannelMaxMemorySize = executorChannelMaxMemorySize;
    }

    public long getExecutorKeepAliveTime() {
        return executorKeepAliveTime;
    }

    public void setExecutorKeepAliveTime(long executorKeepAliveTime) {
        this.executorKeepAliveTime = executorKeepAliveTime;
    }

    public long getStatusExpireTime() {
        return statusExpireTime;
    }

    /**
     * Forwarded as status.expire.time when above zero.
     */
    public void setStatusExpireTime(long statusExpireTime) {
        this.statusExpireTime = statusExpireTime;
    }

    public int getFailedCheck() {
        return failedCheck;
    }

    /**
     * Forwarded as failed.check; zero or a negative value defers to the binding's own value, or
     * the key is omitted.
     */
    public void setFailedCheck(int failedCheck) {
        this.failedCheck = failedCheck;
    }

    public int getRetryPeriod() {
        return retryPeriod;
    }

    /**
     * Forwarded as retries.period, separately from retryTimes, which maps to retries.
     */
    public void setRetryPeriod(int retryPeriod) {
        this.retryPeriod = retryPeriod;
    }

    public String getClusterAvailableCheck() {
        return clusterAvailableCheck;
    }

    /**
     * A null value leaves cluster.availablecheck out unless the binding sets it.
     */
    public void setClusterAvailableCheck(String clusterAvailableCheck) {
        this.clusterAvailableCheck = clusterAvailableCheck;
    }
}
