/*
 * Serves a fixed, non-empty list of requestors given at construction; doList returns it as is, so
 * only routers narrow it. When no URI is given, the first requestor's URI stands for the
 * directory. destroy destroys every requestor and empties the list.
 */
package com.baidu.fengchao.stargate.cluster.directory;

import com.baidu.fengchao.stargate.common.Request;
import com.baidu.fengchao.stargate.common.Requestor;
import com.baidu.fengchao.stargate.common.URI;
import com.baidu.fengchao.stargate.common.exceptions.StarException;

import java.util.List;

/**
 * 固定服务列表的管理类<br>
 * 
 * @param <T> 请求的远程服务类名
 */
public class StaticDirectory<T> extends AbstractDirectory<T> {

	private final List<Requestor<T>> requestors;

	public StaticDirectory(List<Requestor<T>> requestors) {
		this(null, requestors);
	}

	public StaticDirectory(URI url, List<Requestor<T>> requestors) {
		// The null and size checks appear inline because the super call must come first; the
		// constructor then rejects a null or empty list itself.
		super(url == null && requestors != null && requestors.size() > 0 ? requestors.get(0).getUri() : url);
		if (requestors == null || requestors.size() == 0) {
			throw new IllegalArgumentException("requestors == null");
		}
		this.requestors = requestors;
	}

	public Class<T> getInterface() {
		// Takes the interface from the first requestor, relying on the list being non-empty.
		return requestors.get(0).getInterface();
	}

	/**
	 * Available while not destroyed and at least one requestor is.
	 */
	public boolean isAvailable() {
		if (destroyed) {
			return false;
		}
		for (Requestor<T> requestor : requestors) {
			if (requestor.isAvailable()) {
				return true;
			}
		}
		return false;
	}

	public void destroy() {
		// Makes a second destroy a no-op.
		if (destroyed) {
			return;
		}
		super.destroy();
		for (Requestor<T> requestor : requestors) {
			requestor.destroy();
		}
		// Clears the very list passed in, so the caller's list is emptied too.
		requestors.clear();
	}

	protected List<Requestor<T>> doList(Request request) throws StarException {
		return requestors;
	}
}
