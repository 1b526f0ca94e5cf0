/*
 * Unchanging record of one pending request: its id, the target URI, when it was registered, how
 * long it may wait, and the callback to complete.
 */
package com.baidu.fengchao.stargate.remoting.core;

import com.baidu.fengchao.stargate.common.Callback;
import com.baidu.fengchao.stargate.common.Response;
import com.baidu.fengchao.stargate.common.URI;

public class CallbackWrapper {
	private String id;
	  
	private URI requestorUri;
    /**
     * Start time is in milliseconds from System.currentTimeMillis(), and the timeout scanner
     * compares the elapsed time against timeout, also in milliseconds.
     */
    private long starttime;
    private long timeout;
    private Callback<Response> callback;

    public CallbackWrapper(String id, URI requestorUri, long starttime, long timeout, Callback<Response> callback) {
    	this.id = id;
    	this.requestorUri = requestorUri;
        this.starttime = starttime;
        this.timeout = timeout;
        this.callback = callback;
    }

    public long getStarttime() {
        return starttime;
    }

    public long getTimeout() {
        return timeout;
    }

    public Callback<Response> getCallback() {
        return callback;
    }

	public String getId() {
		return id;
	}

	public URI getRequestorUri() {
		return requestorUri;
	}
}
