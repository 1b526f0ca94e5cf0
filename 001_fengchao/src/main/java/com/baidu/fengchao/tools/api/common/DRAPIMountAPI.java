package com.baidu.fengchao.tools.api.common;

import com.baidu.fengchao.sun.base.BaseRequestOptions;
import com.baidu.fengchao.sun.base.BaseRequestUser;
import com.baidu.fengchao.sun.base.BaseResponse;

/**
 * 数据挂载接口说明.
 */
public interface DRAPIMountAPI {
	
	/**
	 * Invoke.
	 *
	 * @param user the user
	 * @param params the params
	 * @param options the options
	 * @return the base response
	 */
	BaseResponse<CommonResponse> invoke(BaseRequestUser user,
			CommonRequest params, 
			BaseRequestOptions options);
}
