/*
 * Records a monitoring entry for each response the server handles. request passes calls straight
 * to the next requestor, and handleResult builds a callee-side LogInfo from the current
 * RpcContext, the service URI and the response. It then offers that entry to the shared
 * "MonitorLog" queue for a separate consumer to read. Timing depends on a Long stored under
 * "begin" in the same context before the result arrives.
 */
package com.baidu.fengchao.stargate.remoting.filter;

import com.baidu.fengchao.stargate.common.Callback;
import com.baidu.fengchao.stargate.common.Request;
import com.baidu.fengchao.stargate.common.Requestor;
import com.baidu.fengchao.stargate.common.Response;
import com.baidu.fengchao.stargate.common.URI;
import com.baidu.fengchao.stargate.common.monitor.LogInfo;
import com.baidu.fengchao.stargate.common.queue.QueuesHolder;
import com.baidu.fengchao.stargate.remoting.Filter;
import com.baidu.fengchao.stargate.remoting.RpcContext;
import com.baidu.fengchao.stargate.remoting.exceptions.RpcException;

import java.util.Date;
import java.util.concurrent.BlockingQueue;

public class ServerMonitorFilter implements Filter {

    private void log(URI uri, String methodName, Response response, long begin) {
        // Elapsed time is end minus begin in milliseconds; for example, begin 1000 and end 1250
        // give 250.
        long end = System.currentTimeMillis();

        RpcContext ctx = RpcContext.getContext();

        LogInfo.Role role = LogInfo.Role.Callee;
        LogInfo log = new LogInfo(role);

        log.setCalleeIP(ctx.getLocalAddressString());
        log.setCalleeName(ctx.getLocalHostName());
        log.setCallerIP(ctx.getRemoteAddressString());
        log.setCallerName(ctx.getRemoteHostName());
        // The app ID reuses the local host name, so it is the same value as the callee name.
        log.setAppID(ctx.getLocalHostName());
        log.setContextID(response.getId());
        log.setSessionID(ctx.getSessionID());

        log.setCallTime(new Date(begin));
        log.setConsumingTime(end - begin);

        log.setGroup(uri.getParameter("group"));
        log.setVersion(uri.getParameter("version"));
        log.setMethodName(methodName);
        log.setServiceName(uri.getServiceName());

        if (response.hasException()) {
            log.setExceptionMessage(response.getException().getMessage());
            log.setSuccess(false);
        } else {
            log.setSuccess(true);
        }

        BlockingQueue<LogInfo> queue = QueuesHolder.getQueue("MonitorLog");

        // offer never blocks, so if the queue is bounded and full it returns false and this entry
        // is dropped.
        queue.offer(log);
    }

    @Override
    public void handleResult(Response result) {
        // The value must have been stored in the context earlier, because a missing entry comes
        // back as null and throws when it is unboxed into log's long parameter.
        Long begin = (Long) RpcContext.getContext().get("begin");
        String methodName = RpcContext.getContext().getMethodName();
        URI uri = RpcContext.getContext().getUri();
        log(uri, methodName, result, begin);
    }

    @Override
    public void handleError(Throwable error) {

    }

    @Override
    public void request(Requestor<?> nextRequestor, Request req, Callback<Response> callback)
           throws RpcException {
        // The call passes through unchanged, and monitoring happens only when the result comes
        // back through handleResult.
        nextRequestor.request(req, callback);

    }
}
