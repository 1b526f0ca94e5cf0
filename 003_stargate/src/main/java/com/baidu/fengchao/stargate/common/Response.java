/*
 * Outcome of a request: either a result or a captured exception, plus an id.
 */
package com.baidu.fengchao.stargate.common;

public interface Response {

	boolean hasException();
	
	Object getResult();
	
	Throwable getException();
	
	Object recreate() throws Throwable;

    String getId();
    
	void setException(Throwable e);
}
