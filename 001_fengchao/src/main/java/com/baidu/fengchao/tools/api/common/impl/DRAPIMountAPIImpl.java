/*
 * Dispatches a generic call by name. It looks up a service object and a method through
 * RPCServiceHandler, turns the JSON parameter into the method's second parameter type, and calls
 * the method with the user and options around it. The returned data is rewrapped as JSON inside a
 * single CommonResponse. Each failure step returns a fresh BaseResponse with no data, one error
 * positioned at PositionDTO.SYS, and options of total 0 and success 1, so callers get a response
 * object instead of an exception.
 */
package com.baidu.fengchao.tools.api.common.impl;

import com.baidu.fengchao.sun.base.BaseRequestOptions;
import com.baidu.fengchao.sun.base.BaseRequestUser;
import com.baidu.fengchao.sun.base.BaseResponse;
import com.baidu.fengchao.sun.base.BaseResponseErrors;
import com.baidu.fengchao.sun.base.BaseResponseOptions;
import com.baidu.fengchao.sun.base.PositionDTO;
import com.baidu.fengchao.tools.annotation.RPCMethod;
import com.baidu.fengchao.tools.api.common.CommonRequest;
import com.baidu.fengchao.tools.api.common.CommonResponse;
import com.baidu.fengchao.tools.api.common.DRAPIMountAPI;
import com.baidu.fengchao.tools.api.error.ErrorCodeResource;
import com.baidu.fengchao.tools.conf.ReturnType;
import com.baidu.fengchao.tools.init.RPCServiceHandler;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;

/**
 * 数据挂载接口实现说明.
 */
public class DRAPIMountAPIImpl implements DRAPIMountAPI {

	/**
	 * Shared static logger; invoke logs the raw inputs on entry, and errors from parsing or from
	 * the target call.
	 */
	private static Logger log = Logger.getLogger(DRAPIMountAPIImpl.class);
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.baidu.fengchao.tools.api.common.DRAPIMountAPI#invoke(com.baidu
	 * .fengchao.sun.base.BaseRequestUser,
	 * com.baidu.fengchao.tools.api.common.CommonRequest,
	 * com.baidu.fengchao.sun.base.BaseRequestOptions)
	 */
	public BaseResponse<CommonResponse> invoke(BaseRequestUser user,
			CommonRequest params, BaseRequestOptions options) {

		log.info(user+""+params+""+options);

		// params is dereferenced before any check, so a null CommonRequest throws here instead of
		// producing an error response.
		String serviceName = params.getServiceName();
		String methodName = params.getMethodName();
		String parameter = params.getParameterJSON();

		// The service is resolved first, so an unknown service reports CANNOT_FIND_SERVICE even if
		// the method name is also wrong.
		Object instance = RPCServiceHandler.getRPCServiceInstance(serviceName);

		if (instance == null) {

			BaseResponse baseResponse = new BaseResponse();
			baseResponse.setData(null);
			List<BaseResponseErrors> errorList = new ArrayList<BaseResponseErrors>();
			BaseResponseErrors syserror = new BaseResponseErrors();
			syserror.setCode(ErrorCodeResource.CANNOT_FIND_SERVICE);
			syserror.setMessage(ErrorCodeResource.getMessage(ErrorCodeResource.CANNOT_FIND_SERVICE));
			syserror.setPosition(PositionDTO.SYS);
			errorList.add(syserror);
			baseResponse.setErrors(errorList);

			baseResponse.setOptions(new BaseResponseOptions(0, 1));
			return baseResponse;
		}

		// Methods are keyed by service and method name joined with a dot; for example, service "s"
		// and method "m" give the key "s.m".
		Method method = RPCServiceHandler.getRPCMethod(serviceName + "."
				+ methodName);

		if (method == null) {
			BaseResponse baseResponse = new BaseResponse();
			baseResponse.setData(null);
			List<BaseResponseErrors> errorList = new ArrayList<BaseResponseErrors>();
			BaseResponseErrors syserror = new BaseResponseErrors();
			syserror.setCode(ErrorCodeResource.CANNOT_FIND_METHOD);
			syserror.setMessage(ErrorCodeResource.getMessage(ErrorCodeResource.CANNOT_FIND_METHOD));
			syserror.setPosition(PositionDTO.SYS);
			errorList.add(syserror);
			baseResponse.setErrors(errorList);

			baseResponse.setOptions(new BaseResponseOptions(0, 1));
			return baseResponse;
		}

		Class<?>[] paramTypes = method.getParameterTypes();
		// A new mapper is built on each call, set so that empty beans serialize and unknown JSON
		// properties are ignored instead of failing.
		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(
				SerializationConfig.Feature.FAIL_ON_EMPTY_BEANS,
				false);
		mapper.configure(
				DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES,
				false);

		// Target methods are invoked with exactly three arguments, in the order user, deserialized
		// params, options, matching this interface's own invoke signature.
		Object paramObject[] = new Object[3];
		paramObject[0] = user;
		try {
			// Only the second argument comes from JSON, read as paramTypes[1]; a null string
			// passes null through. Any error while parsing returns
			// ERROR_DESERIALIZING_PARAMETERJSON, including the case of a method with fewer than
			// two parameters.
			if (parameter == null)
				paramObject[1] = null;
			else
				paramObject[1] = mapper.readValue(parameter, paramTypes[1]);
		} catch (Exception e) {
			log.error(e);
			e.printStackTrace();
			BaseResponse baseResponse = new BaseResponse();
			baseResponse.setData(null);
			List<BaseResponseErrors> errorList = new ArrayList<BaseResponseErrors>();
			BaseResponseErrors syserror = new BaseResponseErrors();
			syserror.setCode(ErrorCodeResource.ERROR_DESERIALIZING_PARAMETERJSON);
			syserror.setMessage(ErrorCodeResource.getMessage(ErrorCodeResource.ERROR_DESERIALIZING_PARAMETERJSON));
			syserror.setPosition(PositionDTO.SYS);
			errorList.add(syserror);
			baseResponse.setErrors(errorList);
			baseResponse.setOptions(new BaseResponseOptions(0, 1));

			return baseResponse;

		}
		paramObject[2] = options;

		Object result = null;
		try {
			// For a JDK dynamic proxy the handler is called directly with the proxy and the
			// argument array; otherwise the method is invoked reflectively on the plain instance.
			if (Proxy.isProxyClass(instance.getClass())) {
				InvocationHandler invocationHandler = Proxy.getInvocationHandler(instance);
				result = invocationHandler.invoke(instance, method,paramObject);
			} else {
				result = method.invoke(instance, paramObject[0],paramObject[1],paramObject[2]);
			}
			String responseData = null;
			// Only a BaseResponse result is rewrapped; a null result or any other type falls
			// through to the SYSTEMERROR response below.
			if (result != null && result instanceof BaseResponse) {
				BaseResponse baseResponse = (BaseResponse) result;
				Serializable[] data = baseResponse.getData();
				// With ReturnType.ELEMENT only data[0] is serialized, so null or empty data throws
				// and ends in SYSTEMERROR; other return types serialize the whole array. A method
				// without @RPCMethod also throws at this point.
				if (method.getAnnotation(RPCMethod.class).returnType() == ReturnType.ELEMENT)
					responseData = mapper.writeValueAsString(data[0]);
				else
					responseData = mapper.writeValueAsString(data);

				CommonResponse commonResponse = new CommonResponse();
				commonResponse.setResponseData(responseData);
				// The target's own BaseResponse is reused, keeping its errors and options, while
				// its data becomes a single CommonResponse holding the JSON.
				baseResponse.setData(new CommonResponse[] { commonResponse });
				return baseResponse;
			}
		} catch (Throwable t) {
			log.error(t);
		}
		BaseResponse baseResponse = new BaseResponse();
		baseResponse.setData(null);
		List<BaseResponseErrors> errorList = new ArrayList<BaseResponseErrors>();
		BaseResponseErrors syserror = new BaseResponseErrors();
		syserror.setCode(ErrorCodeResource.SYSTEMERROR);
		syserror.setMessage(ErrorCodeResource.getMessage(ErrorCodeResource.SYSTEMERROR));
		syserror.setPosition(PositionDTO.SYS);
		errorList.add(syserror);
		baseResponse.setErrors(errorList);

		baseResponse.setOptions(new BaseResponseOptions(0, 1));
		return baseResponse;
	}

}
