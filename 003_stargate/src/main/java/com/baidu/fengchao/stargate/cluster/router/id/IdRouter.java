/*
 * Narrows a list of requestors to those whose cluster tag matches the tag a rule map assigns to an
 * id taken from the current call. route reads the rule settings from the client URI and gets the
 * id through getIdInfo, either from the RpcContext or from a request argument. It then tests each
 * requestor with ruleMatch. When nothing matches or any step throws, route returns the input list
 * unchanged.
 */
package com.baidu.fengchao.stargate.cluster.router.id;

import com.baidu.fengchao.stargate.cluster.Router;
import com.baidu.fengchao.stargate.common.Request;
import com.baidu.fengchao.stargate.common.Requestor;
import com.baidu.fengchao.stargate.common.URI;
import com.baidu.fengchao.stargate.common.config.SysConfig;
import com.baidu.fengchao.stargate.common.ext.ExtensionLocator;
import com.baidu.fengchao.stargate.common.utils.StringUtils;
import com.baidu.fengchao.stargate.remoting.RpcContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IdRouter implements Router {

	private final int priority;

	private static final Logger LOG = LoggerFactory.getLogger(IdRouter.class);

	private final URI routerUri;;
	
	/**
	 * Null and other router classes always rank lower. Between two IdRouters the higher priority
	 * ranks higher, and equal priorities give -1, never 0; for example, two routers with priority
	 * 3 each compare as -1 both ways.
	 */
	public int compareTo(Router o) {
		if(o == null || o.getClass() != IdRouter.class) {
			return 1;
		}
		IdRouter c = (IdRouter) o;
		return this.priority > c.priority ? 1 : -1;
	}
	
	public IdRouter(URI uri) {
		this.routerUri = uri;
		this.priority = uri.getParameter("priority", 0);
	}
	
	public URI getUri() {
		return routerUri;
	}

	public <T> List<Requestor<T>> route(List<Requestor<T>> requestors,
			URI clientUri, Request request) {
		if(requestors == null || requestors.size() == 0) {
			return requestors;
		}
    	String idRuleLocation = clientUri.getParameter("router.id.rule.loc");  // SYS_CONFIG specific
		// By default the rules are built with the "local" SysConfig, and the id is the request
		// parameter at position 0.
		String idRuleBuild = clientUri.getParameter("router.id.rule.build", "local");
        String idSrcAccess = clientUri.getParameter("router.id.src.access", "params");
        String idSrcIndex = clientUri.getParameter("router.id.src.index", "0");
		try {
			String idInfo = getIdInfo(idSrcAccess, idSrcIndex, request);
			List<Requestor<T>> result = new ArrayList<Requestor<T>>();
            for (Requestor<T> requestor : requestors) {
            	String tag = requestor.getUri().getParameter("router.cluster.tag");
            	if(ruleMatch(idRuleBuild, idRuleLocation, idInfo, tag)) {
            		result.add(requestor);
            	}
            }
            // No requestor carries the mapped tag, so the whole list is kept instead of leaving
            // the call with no target.
            if (result.size() <= 0) {
            	return requestors;
            }
            return result;
        } catch (Throwable t) {
        	LOG.warn("Failed to execute id router rule: " + getUri()
                + ", urls: " + requestors + ", cause: " + t.getMessage(), t);
        	return requestors;
        }
	}

	/**
	 * With no key, or no entry for this id, every requestor passes; otherwise only a requestor
	 * whose tag equals the mapped value passes. For example, id "42" mapped to "groupA" keeps only
	 * requestors tagged "groupA".
	 */
	private boolean ruleMatch(String builder, String key, String id, String tag) {
		SysConfig sysconfig = ExtensionLocator.getInstance(SysConfig.class).getExtension(builder);
		if(!StringUtils.hasText(key)) {  // not specific rule, all match
			return true;
		}
		Map<String, String> ruleMap = sysconfig.getFolderMap(key);
		String tagInRule = ruleMap.get(id);
		if(!StringUtils.hasText(tagInRule)) { // not specific rule, all match
			return true;
		}
		if(tagInRule.equals(tag)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns null for an unknown source or on any failure, such as a non-numeric or out-of-range
	 * index. A missing context value becomes the text "null" through String.valueOf.
	 */
	private String getIdInfo(String where, String index, Request request) {
		String result = null;
		try {
			if(where.equals("context")) {
				result = String.valueOf((Object) RpcContext.getContext().get(index));
			} else if(where.equals("params")) {
				result = String.valueOf(request.getParameters()[Integer.valueOf(index)]);
			}
		} catch (Throwable t) {
			LOG.warn("can not get id info using " + where + "index:" + index
					+ "when call method" + request.getMethodName() + "on service:" 
					+ getUri() + ", cause: " + t.getMessage(), t);
		}
		return result;
	}
}
