/*
 * Exposes one RPC method that returns a BaseResponse whose data is a one-element array holding a
 * greeting for the given name; the user and options arguments are not read.
 */
package com.baidu.fengchao.example;

import com.baidu.fengchao.sun.base.BaseRequestOptions;
import com.baidu.fengchao.sun.base.BaseRequestUser;
import com.baidu.fengchao.sun.base.BaseResponse;
import com.baidu.fengchao.tools.annotation.RPCMethod;
import com.baidu.fengchao.tools.annotation.RPCService;

/**
 * The example's mount service: reachable as "greeting.hello" through DRAPIMountAPI.
 */
@RPCService(serviceName = "greeting")
public class GreetingService {

    @RPCMethod
    public BaseResponse<String> hello(BaseRequestUser user, String name, BaseRequestOptions options) {
        BaseResponse<String> response = new BaseResponse<String>();
        // For the name World, the data is the array {"Hello, World!"}.
        response.setData(new String[] {"Hello, " + name + "!"});
        return response;
    }
}
