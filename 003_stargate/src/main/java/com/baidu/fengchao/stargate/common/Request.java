package com.baidu.fengchao.stargate.common;

/**
 * One call of a service method, as handed to Requestor.request.
 */
public interface Request {

    /**
     * Unique id of the call; the response carries the same id.
     */
    String getId();

    String getMethodName();

    Class<?>[] getParameterTypes();

    Object[] getParameters();
}
