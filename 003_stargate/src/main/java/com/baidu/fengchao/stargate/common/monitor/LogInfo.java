/*
 * Holds the fields of one remote call and renders them as a single log line. The role is fixed
 * when the record is created. Every other field is set afterwards through its setter and may be
 * left unset, and toString then prints it as null, 0 or false.
 */
package com.baidu.fengchao.stargate.common.monitor;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 一次调用的监控日志，由Filter放入"MonitorLog"队列，由监控日志消费者取出写成一行日志.
 */
public class LogInfo {

    /**
     * 记录日志的一方：调用方或被调用方
     */
    public enum Role {
        Caller, Callee
    }

    /**
     * Final and given at construction, unlike every other field.
     */
    private final Role role;

    private String calleeIP;

    private String calleeName;

    private String callerIP;

    private String callerName;

    private String appID;

    private String contextID;

    private String sessionID;

    /**
     * Formatted to millisecond precision in toString; if left null it prints as callTime=null.
     */
    private Date callTime;

    /**
     * Printed with an "ms" suffix.
     */
    private long consumingTime;

    private String group;

    private String version;

    private String methodName;

    private String serviceName;

    /**
     * When null, the exception field is left out of the line entirely.
     */
    private String exceptionMessage;

    private boolean success;

    public LogInfo(Role role) {
        this.role = role;
    }

    public void setCalleeIP(String calleeIP) {
        this.calleeIP = calleeIP;
    }

    public void setCalleeName(String calleeName) {
        this.calleeName = calleeName;
    }

    public void setCallerIP(String callerIP) {
        this.callerIP = callerIP;
    }

    public void setCallerName(String callerName) {
        this.callerName = callerName;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }

    public void setContextID(String contextID) {
        this.contextID = contextID;
    }

    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    public void setCallTime(Date callTime) {
        this.callTime = callTime;
    }

    public void setConsumingTime(long consumingTime) {
        this.consumingTime = consumingTime;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void setExceptionMessage(String exceptionMessage) {
        this.exceptionMessage = exceptionMessage;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * 一行文本，字段以" | "分隔
     */
    @Override
    public String toString() {
        // A new SimpleDateFormat is made on each call, because that class keeps state while
        // formatting and must not be shared between threads.
        String time = callTime == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(callTime);
        // Line breaks in the exception text become spaces so that the record stays on one line,
        // e.g. "role=Caller | appID=a1 | ... | consumingTime=12ms | success=true".
        return "role=" + role + " | appID=" + appID + " | caller=" + callerName + "/" + callerIP + " | callee="
                + calleeName + "/" + calleeIP + " | service=" + serviceName + " | method=" + methodName
                + " | group=" + group + " | version=" + version + " | contextID=" + contextID + " | sessionID="
                + sessionID + " | callTime=" + time + " | consumingTime=" + consumingTime + "ms | success=" + success
                + (exceptionMessage == null ? "" : " | exception=" + exceptionMessage.replace('\n', ' ').replace('\r', ' '));
    }
}
