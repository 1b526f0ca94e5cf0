/*
 * Sends requests through a Client and records each call in RpcStatus for the provider URI, so
 * repeated system failures can mark the provider unavailable. request opens a count before
 * transmitting and closes it exactly once, whether the outcome arrives as a result, as an error,
 * or as an RpcException thrown by transceive. isAvailable reads the failure count back, and
 * destroy closes the client before the base cleanup.
 */
package com.baidu.fengchao.stargate.remoting.core;

import com.baidu.fengchao.stargate.common.Callback;
import com.baidu.fengchao.stargate.common.Request;
import com.baidu.fengchao.stargate.common.Response;
import com.baidu.fengchao.stargate.common.URI;
import com.baidu.fengchao.stargate.common.exceptions.StarException;
import com.baidu.fengchao.stargate.remoting.Client;
import com.baidu.fengchao.stargate.remoting.RpcStatus;
import com.baidu.fengchao.stargate.remoting.exceptions.RpcException;
import com.baidu.fengchao.stargate.remoting.exceptions.RpcSystemException;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <b>描述: </b>
 * <p>
 * 客户端服务请求方，由于客户端服务请求方需要{@link Client}.
 * <p>
 */
public class ClientRequestor<T> extends AbstractRequestor<T> {
    private static final Logger LOG = LoggerFactory.getLogger(ClientRequestor.class);
    private Client client;


    public ClientRequestor(Class<T> iface, URI uri, Client client) {
        super(iface, uri);
        this.client = client;
    }


    /**
     * 
     * 调用次数大于一定量的错误时认为客户端不可用.
     */
    public boolean isAvailable() {
        // The provider is unavailable once expirable failures reach failed.check, which defaults
        // to 3: two failures keep it available, three make it unavailable.
        int expireFailed = RpcStatus.getStatus(getUri()).getExpirableFailed();
        int failedcheck = getUri().getParameter("failed.check", 3);
        if (expireFailed >= failedcheck) {
            LOG.debug("Failed Check:failed=" + expireFailed + "failedCheck=" + failedcheck + ",statusExpireTime="
                    + getUri().getParameter("status.expire.time", 3600000L)
                    + ".provider:" + getUri());
            return false;
        }

        return true;
    }

    public void request(Request request, final Callback<Response> callback) throws StarException {
        // 记录调用状态：系统异常(连接、超时)计为失败，业务异常和正常返回计为成功
        final URI uri = getUri();
        final String method = request.getMethodName();
        // Shared flag so that only the first of the two callback paths and the catch below calls
        // endCount, even if more than one of them runs.
        final AtomicBoolean ended = new AtomicBoolean(false);
        RpcStatus.beginCount(uri, method);
        try {
            client.transceive(request, new Callback<Response>() {
                public void handleResult(Response response) {
                    if (ended.compareAndSet(false, true)) {
                        RpcStatus.endCount(uri, method,
                                !(response.hasException() && response.getException() instanceof RpcSystemException));
                    }
                    // The caller's callback runs after the count is closed, on every path.
                    callback.handleResult(response);
                }

                public void handleError(Throwable e) {
                    if (ended.compareAndSet(false, true)) {
                        RpcStatus.endCount(uri, method, false);
                    }
                    callback.handleError(e);
                }
            });
        } catch (RpcException e) {
            // A thrown RpcException closes the count before it is rethrown, so the count is not
            // left open.
            if (ended.compareAndSet(false, true)) {
                RpcStatus.endCount(uri, method, !(e instanceof RpcSystemException));
            }
            throw e;
        }
    }

    /**
     * 关闭客户端连接.
     */
    public void destroy() {
        try {
            // A close failure is only logged, so the base destroy still runs.
            client.close();
        } catch (IOException e) {
            LOG.warn("nettyclient close error." + e.getMessage(), e);
        }
        super.destroy();
    }
}
