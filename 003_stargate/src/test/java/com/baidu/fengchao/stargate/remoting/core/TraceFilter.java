package com.baidu.fengchao.stargate.remoting.core;

import com.baidu.fengchao.stargate.common.Callback;
import com.baidu.fengchao.stargate.common.Request;
import com.baidu.fengchao.stargate.common.Requestor;
import com.baidu.fengchao.stargate.common.Response;
import com.baidu.fengchao.stargate.remoting.Filter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Test filters s1, s2, c1, c2 (META-INF/stargate of the tests): each records "name" when a call
 * passes it and "/name" when the result comes back through it.
 */
public class TraceFilter implements Filter {

    public static final List<String> TRACE = Collections.synchronizedList(new ArrayList<String>());

    private String name() {
        return getClass().getSimpleName().toLowerCase();
    }

    public void request(Requestor<?> requestor, Request request, Callback<Response> callback) {
        TRACE.add(name());
        requestor.request(request, callback);
    }

    public void handleResult(Response result) {
        TRACE.add("/" + name());
    }

    public void handleError(Throwable error) {
        TRACE.add("!" + name());
    }

    public static class S1 extends TraceFilter {
    }

    public static class S2 extends TraceFilter {
    }

    public static class C1 extends TraceFilter {
    }

    public static class C2 extends TraceFilter {
    }
}
