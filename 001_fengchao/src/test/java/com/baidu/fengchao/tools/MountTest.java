/*
 * Tests the RPC registry and the generic invoke entry point. init() builds a Spring context with
 * two services, wraps the Api implementation in a JDK proxy through a bean post processor, and
 * registers both with RPCServiceHandler once for all tests. The tests then check which methods are
 * registered under which names, that malformed signatures are refused, and that
 * DRAPIMountAPIImpl.invoke turns a service, method and JSON parameter into JSON output or into a
 * single error at the system position.
 */
package com.baidu.fengchao.tools;

import static org.junit.Assert.*;

import com.baidu.fengchao.sun.base.*;
import com.baidu.fengchao.tools.annotation.RPCMethod;
import com.baidu.fengchao.tools.annotation.RPCService;
import com.baidu.fengchao.tools.api.common.CommonRequest;
import com.baidu.fengchao.tools.api.common.CommonResponse;
import com.baidu.fengchao.tools.api.common.impl.DRAPIMountAPIImpl;
import com.baidu.fengchao.tools.api.error.InvalidMethodSignatureException;
import com.baidu.fengchao.tools.conf.ReturnType;
import com.baidu.fengchao.tools.init.RPCServiceHandler;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.support.GenericApplicationContext;

public class MountTest {

	public static class In { public int a, b; }

	public static class Out implements Serializable { public int v; Out(int v) { this.v = v; } }

	/**
	 * Wraps data in a response whose options report data.length for both counts; one Out gives (1,
	 * 1).
	 */
	static BaseResponse<Out> resp(Out... data) {
		BaseResponse<Out> r = new BaseResponse<Out>();
		r.setData(data);
		r.setOptions(new BaseResponseOptions(data.length, data.length));
		return r;
	}

	@RPCService(serviceName = "calc")
	public static class Calc {
		/**
		 * No methodName is given, so it is registered as calc.sum.
		 */
		@RPCMethod
		public BaseResponse<Out> sum(BaseRequestUser u, In in, BaseRequestOptions o) { return resp(new Out(in.a + in.b)); }
		/**
		 * Registered as calc.all only; ReturnType.ARRAY makes invoke return all data items as one
		 * JSON array.
		 */
		@RPCMethod(methodName = "all", returnType = ReturnType.ARRAY)
		public BaseResponse<Out> list(BaseRequestUser u, In in, BaseRequestOptions o) { return resp(new Out(in.a), new Out(in.b)); }
		/**
		 * Throws, so the system error path is exercised.
		 */
		@RPCMethod
		public BaseResponse<Out> boom(BaseRequestUser u, In in, BaseRequestOptions o) { throw new IllegalStateException(); }
		/**
		 * Does not return a BaseResponse, and invoke reports it as a system error.
		 */
		@RPCMethod
		public String text(BaseRequestUser u, In in, BaseRequestOptions o) { return "x"; }
		/**
		 * Not annotated, so not registered.
		 */
		public void helper(String s) { }
	}

	public interface Api { }

	/** Served through a JDK proxy; blank names fall back to class and method names. */
	@RPCService
	public static class Echo implements Api {
		/**
		 * Adds the caller's opUser to a: with call()'s BaseRequestUser(10, 20) and a=4 the result
		 * is 14.
		 */
		@RPCMethod
		public BaseResponse<Out> echo(BaseRequestUser u, In in, BaseRequestOptions o) { return resp(new Out((int) u.getOpUser() + in.a)); }
	}

	/**
	 * Takes two parameters instead of the user, input and options triple; it is not in the context
	 * and is used only by badSignatureIsRefused.
	 */
	@RPCService(serviceName = "bad1")
	public static class TwoParams {
		@RPCMethod
		public BaseResponse<Out> m(BaseRequestUser u, In in) { return null; }
	}

	/**
	 * The first parameter is not a BaseRequestUser.
	 */
	@RPCService(serviceName = "bad2")
	public static class WrongUser {
		@RPCMethod
		public BaseResponse<Out> m(Object u, In in, BaseRequestOptions o) { return null; }
	}

	@BeforeClass
	public static void init() {
		GenericApplicationContext ctx = new GenericApplicationContext();
		ctx.registerBean(Calc.class);
		ctx.registerBean(Echo.class);
		// Added before refresh so that it applies when the beans are created. ProxyFactory on a
		// bean that implements an interface gives a JDK proxy, whose class carries none of Echo's
		// annotations.
		ctx.getBeanFactory().addBeanPostProcessor(new BeanPostProcessor() {
			public Object postProcessAfterInitialization(Object bean, String name) {
				return bean instanceof Api ? new ProxyFactory(bean).getProxy() : bean;
			}
		});
		ctx.refresh();
		RPCServiceHandler.init(ctx);
	}

	@Test
	public void initRegistersAnnotatedMethods() throws Exception {
		assertTrue(RPCServiceHandler.getRPCServiceInstance("calc") instanceof Calc);
		assertEquals(Calc.class.getMethod("sum", BaseRequestUser.class, In.class, BaseRequestOptions.class),
				RPCServiceHandler.getRPCMethod("calc.sum"));
		assertEquals("list", RPCServiceHandler.getRPCMethod("calc.all").getName());
		assertNull(RPCServiceHandler.getRPCMethod("calc.list"));
		assertNull(RPCServiceHandler.getRPCMethod("calc.helper"));
		// The registry holds the proxy itself, yet it resolves the method on Echo.
		assertTrue(Proxy.isProxyClass(RPCServiceHandler.getRPCServiceInstance("Echo").getClass()));
		assertEquals(Echo.class, RPCServiceHandler.getRPCMethod("Echo.echo").getDeclaringClass());
	}

	@Test
	public void badSignatureIsRefused() throws Exception {
		// registerRPCClass is private, so it is called by reflection, and a refused signature
		// arrives wrapped in InvocationTargetException.
		Method register = RPCServiceHandler.class.getDeclaredMethod("registerRPCClass", Class.class, Object.class);
		register.setAccessible(true);
		for (Object bad : new Object[] { new TwoParams(), new WrongUser() }) {
			try {
				register.invoke(null, bad.getClass(), bad);
				fail(bad.getClass().getName());
			} catch (InvocationTargetException e) {
				assertTrue(e.getCause() instanceof InvalidMethodSignatureException);
			}
			// A refused class must leave no method registered.
			assertNull(RPCServiceHandler.getRPCMethod(bad.getClass().getAnnotation(RPCService.class).serviceName() + ".m"));
		}
	}

	static BaseResponse<CommonResponse> call(String service, String method, String json) {
		CommonRequest req = new CommonRequest();
		req.setServiceName(service);
		req.setMethodName(method);
		req.setParameterJSON(json);
		// Every call uses the same user (10, 20) and empty options.
		return new DRAPIMountAPIImpl().invoke(new BaseRequestUser(10, 20), req, new BaseRequestOptions());
	}

	@Test
	public void invokeReturnsJson() {
		// The unknown key extra is ignored rather than failing deserialization, and sum yields
		// Out(5).
		BaseResponse<CommonResponse> r = call("calc", "sum", "{\"a\":2,\"b\":3,\"extra\":1}");
		assertNull(r.getErrors());
		assertEquals(1, r.getData().length);
		assertEquals("{\"v\":5}", r.getData()[0].getResponseData());
		assertEquals(1, r.getOptions().getTotal());
		assertEquals("[{\"v\":2},{\"v\":3}]", call("calc", "all", "{\"a\":2,\"b\":3}").getData()[0].getResponseData());
		assertEquals("{\"v\":14}", call("Echo", "echo", "{\"a\":4}").getData()[0].getResponseData());
	}

	@Test
	public void invokeErrors() {
		// Each row holds the service, method, parameter JSON, expected code and expected message.
		// Truncated JSON gives code 2; a thrown exception and a non-BaseResponse return both give
		// code 3.
		String[][] cases = { { "nosuch", "sum", "{}", "4", "Cannot find service" },
				{ "calc", "nosuch", "{}", "5", "Cannot find method" },
				{ "calc", "sum", "{\"a\":", "2", "Error deserializing parameterJSON" },
				{ "calc", "boom", "{}", "3", "System error" },
				{ "calc", "text", "{}", "3", "System error" } };
		for (String[] c : cases) {
			BaseResponse<CommonResponse> r = call(c[0], c[1], c[2]);
			assertNull(r.getData());
			assertEquals(1, r.getErrors().size());
			BaseResponseErrors e = r.getErrors().get(0);
			// The method name labels a failing row.
			assertEquals(c[1], Integer.parseInt(c[3]), e.getCode());
			assertEquals(c[4], e.getMessage());
			assertEquals("_sys", e.getPosition());
			// Error responses report total 0 and success 1.
			assertEquals(0, r.getOptions().getTotal());
			assertEquals(1, r.getOptions().getSuccess());
		}
	}
}
