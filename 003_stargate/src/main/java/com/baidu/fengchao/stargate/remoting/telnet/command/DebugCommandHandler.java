/*
 * Lets a telnet user call an exported service method by hand and see its result as JSON. The call
 * text is split into service, method and a JSON parameter string. The exported services of the
 * "star" endpoint are scanned for a match, getParams() builds typed arguments, and the request
 * goes through that service's requestor. The reply is then shown with any exception trace and the
 * elapsed time.
 */
package com.baidu.fengchao.stargate.remoting.telnet.command;

import com.baidu.fengchao.stargate.common.Requestor;
import com.baidu.fengchao.stargate.common.Response;
import com.baidu.fengchao.stargate.common.URI;
import com.baidu.fengchao.stargate.common.codec.json.JsonMapper;
import com.baidu.fengchao.stargate.common.ext.ExtensionLocator;
import com.baidu.fengchao.stargate.remoting.EndPoint;
import com.baidu.fengchao.stargate.remoting.core.CallFuture;
import com.baidu.fengchao.stargate.remoting.core.MethodCache;
import com.baidu.fengchao.stargate.remoting.core.RpcRequest;
import com.baidu.fengchao.stargate.remoting.telnet.CommandHandler;
import com.baidu.fengchao.stargate.remoting.telnet.Help;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Type;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;
import org.jboss.netty.channel.Channel;

/**
 * DebugCommandHandler
 * 
 * 
 */
@Help(parameter = "service.method(args)", description = "Debug the service method.")
public class DebugCommandHandler implements CommandHandler {
    
    private JsonMapper mapper = JsonMapper.buildNormalMapper();
    
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public String telnet(Channel channel, String... args) {
        if (args.length == 0) {
            return "Please input method name, eg: \r\ninvoke xxxMethod(1234, \"abcd\", {\"prop\" : \"value\"})\r\ninvoke XxxService.xxxMethod(1234, \"abcd\", {\"prop\" : \"value\"})\r\ninvoke com.xxx.XxxService.xxxMethod(1234, \"abcd\", {\"prop\" : \"value\"})";
        }
        StringBuilder buf = new StringBuilder();
        // Only the first argument is read, so the whole call text must arrive as one argument, and
        // any further arguments are ignored.
        String message = args[0];
        int i = message.indexOf("(");
        if (i < 0 || !message.endsWith(")")) {
            return "Invalid parameters, format: service.method(args)";
        }
        String service = null;
        String method = null;
        // For FooService.bar([1, "x"]), serviceMethod is FooService.bar and params is [1, "x"],
        // the text between the first '(' and the closing ')'.
        String serviceMethod = message.substring(0, i).trim();
        String params = message.substring(i + 1, message.length() - 1).trim();
        i = serviceMethod.lastIndexOf(".");
        // The split uses the last dot, so com.x.FooService.bar keeps its package in service. With
        // no dot, service stays null.
        if (i >= 0) {
            service = serviceMethod.substring(0, i).trim();
            method = serviceMethod.substring(i + 1).trim();
        } else {
            method = serviceMethod;
        }
        Requestor<?> requestor = null;
        Method debugMethod = null;
        EndPoint endPoint = ExtensionLocator.getInstance(EndPoint.class).getExtension("star");
        // The first matching service wins. A null service matches any interface that has the
        // method. A non-empty service must equal the interface's simple or full name even if that
        // interface lacks the method, and that case gives the no-such-method reply. An empty
        // service, as in .bar(), matches nothing.
        for (URI uri : endPoint.getServices()) {
            // a bare method name is looked up in every exported service
            if ((service == null && MethodCache.getMethod(endPoint.getServiceResquestor(uri.getServiceKey()).getInterface(), method) != null)
                    || service != null
                    && service.length() != 0
                    && (service.equals(endPoint.getServiceResquestor(uri.getServiceKey()).getInterface().getSimpleName()) || service.equals(endPoint
                            .getServiceResquestor(uri.getServiceKey()).getInterface().getName()))) {
                debugMethod = MethodCache.getMethod(endPoint.getServiceResquestor(uri.getServiceKey()).getInterface(), method);
                requestor = endPoint.getServiceResquestor(uri.getServiceKey());
                break;
            }
        }
        if (requestor != null) {
            if (debugMethod != null) {
                try {
                	Object[] array = getParams(debugMethod.getGenericParameterTypes(), params);
                    // Timing starts after argument conversion, so it covers only sending the
                    // request and waiting for its response.
                    long start = System.currentTimeMillis();
                    RpcRequest request = new RpcRequest(null, debugMethod.getName(), debugMethod.getParameterTypes(), array);
                    CallFuture<Response> callFuture = new CallFuture<>();
                    requestor.request(request, callFuture);
                    Response response = callFuture.get();
                    long end = System.currentTimeMillis();
                    buf.append(mapper.toJson(response.getResult()));
                    // The result is printed even when an exception came back, and that exception's
                    // stack trace follows it.
                    if(response.getException()!=null) {
                        buf.append("\r\n"+throwableToString(response.getException()));
                    }
                    buf.append("\r\ntime elapsed: ");
                    buf.append(end - start);
                    buf.append(" ms.");
                } catch (Throwable t) {
                    // Conversion errors, request failures and anything thrown while waiting all
                    // land here and are reported with a full stack trace.
                    return "Failed to invoke method " + debugMethod.getName() + ", cause: " + throwableToString(t);
                }
            } else {
                buf.append("No such method " + method + " in service " + service);
            }
        } else {
            buf.append("No such service " + service);
        }
        return buf.toString();
    }
    
    /**
     * Turns the JSON text into one value per generic parameter type. A JSON array must have
     * exactly as many elements as there are parameters and is matched by position. A JSON object
     * is accepted only for a single-parameter method and becomes that argument. Any other parse
     * result throws IllegalArgumentException. A method with no parameters skips parsing and gets
     * null, not an empty array.
     */
    private Object[] getParams(Type[] paramClasses, String paramsJson) {
            Object[] paramValues = new Object[paramClasses.length];
            if (paramClasses.length > 0) {
                JsonNode node = mapper.fromJson(paramsJson, JsonNode.class);
                if (node != null && node.isArray()) {
                    ArrayNode paramArray = ArrayNode.class.cast(node);
                    if (paramArray.size() != paramClasses.length) throw new IllegalArgumentException("args.length != types.length");
                    for (int i = 0; i < paramClasses.length; i++) {
                        paramValues[i] = mapper.<Object>fromJson(paramArray.get(i), paramClasses[i]);
                    }
                } else if(node!=null && node.isObject()) {
                    ObjectNode kv = ObjectNode.class.cast(node);
                    if(1!=paramClasses.length) throw new IllegalArgumentException("args.length != types.length");
                    paramValues[0] = mapper.<Object>fromJson(kv, paramClasses[0]);
                } else {
                    throw new IllegalArgumentException("params is not json object or json array");
                }
            } else {
                paramValues = null;
            }
            return paramValues;
    }
    
    /**
     * Renders the stack trace as text. The string is taken before the finally block closes the
     * writer.
     */
    public static String throwableToString(Throwable e) {
        StringWriter sw = new StringWriter();
        PrintWriter p = new PrintWriter(sw);
        try {
            e.printStackTrace(p);   
            return sw.toString();
        } finally{
            p.close();
        }
    }
}
