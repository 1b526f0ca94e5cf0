/*
 * Keeps the star protocol's exported services and references. export loads the service interface,
 * wraps a ServerRequestor in the server filter chain ("monitor" unless server.filter says
 * otherwise) and registers it on the Server for the URI's port, binding that Server on first use.
 * reference asks the Remoting for a Client and hands back a filtered ClientRequestor. Servers
 * bound before startServer wait for it, those bound later start at once, and startServer also
 * opens the optional telnet console. The maps and the reference list are guarded by the end
 * point's monitor, while started is volatile so isStarted reads it without the lock.
 */
package com.baidu.fengchao.stargate.remoting.core;

import com.baidu.fengchao.stargate.common.Requestor;
import com.baidu.fengchao.stargate.common.URI;
import com.baidu.fengchao.stargate.common.ext.ExtensionLocator;
import com.baidu.fengchao.stargate.common.utils.ConfigUtils;
import com.baidu.fengchao.stargate.common.utils.NetUtils;
import com.baidu.fengchao.stargate.common.utils.StringUtils;
import com.baidu.fengchao.stargate.remoting.Client;
import com.baidu.fengchao.stargate.remoting.Remoting;
import com.baidu.fengchao.stargate.remoting.Server;
import com.baidu.fengchao.stargate.remoting.exceptions.RpcException;
import com.baidu.fengchao.stargate.remoting.exceptions.RpcExecutionException;
import com.baidu.fengchao.stargate.remoting.telnet.TelnetServer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * star协议的END POINT：发布的服务按端口分到各个Server，Server在startServer时启动；引用的服务各用一个Client.
 * Both sides are built by the Remoting named by the URI's "remoting" parameter, "netty" by
 * default, and wrapped in the filters of "server.filter" / "client.filter".
 */
public class StarEndPoint extends AbstractEndPoint {

    private static final Logger LOG = LoggerFactory.getLogger(StarEndPoint.class);

    private static final String DEFAULT_REMOTING = "netty";

    /** 服务端默认的Filter */
    private static final String DEFAULT_SERVER_FILTER = "monitor";

    /** 客户端默认的Filter */
    private static final String DEFAULT_CLIENT_FILTER = "";

    /** 端口 -> Server */
    private final Map<Integer, Server> servers = new LinkedHashMap<Integer, Server>();

    /** serviceKey -> 发布的服务URI / 服务Requestor */
    private final Map<String, URI> services = new LinkedHashMap<String, URI>();
    /**
     * Holds the unfiltered ServerRequestor per service key, as getServiceResquestor hands it out;
     * the servers themselves get the filtered chain.
     */
    private final Map<String, Requestor<?>> serviceRequestors = new LinkedHashMap<String, Requestor<?>>();

    /** 引用的远程服务 */
    private final List<Requestor<?>> references = new ArrayList<Requestor<?>>();

    /** 由stargate.telnet.port配置启动的telnet控制台 */
    private Server telnetServer;

    private volatile boolean started;

    @SuppressWarnings("unchecked")
    public synchronized <T> void export(URI uri, T service) throws RpcException {
        Class<T> iface;
        try {
            // Prefers the thread context class loader and falls back to the service object's own
            // loader when none is set; the interface is initialized as it is loaded.
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            iface = (Class<T>) Class.forName(uri.getParameter("interface"), true,
                    loader == null ? service.getClass().getClassLoader() : loader);
        } catch (ClassNotFoundException e) {
            // A missing interface class fails the export before any server is bound or any map is
            // changed.
            throw new RpcExecutionException("service interface not found: " + uri, e);
        }
        ServerRequestor<T> serviceRequestor = new ServerRequestor<T>(iface, uri, service);
        Requestor<T> requestor = FilterManager.buildRequestorChain(serviceRequestor,
                uri.getParameter("server.filter"), DEFAULT_SERVER_FILTER);

        // Servers are keyed by port alone, so all services exported on one port share one Server
        // whatever the rest of their URIs say.
        Server server = servers.get(uri.getPort());
        if (server == null) {
            server = getRemoting(uri).bind(uri);
            servers.put(uri.getPort(), server);
            // A server for a new port added after the start is started at once.
            if (started) {
                server.start();
            }
        }
        // The server runs calls through the filters; getServiceResquestor hands out the service
        // itself, as the telnet invoke command calls it outside of any connection.
        Requestor<?> old = serviceRequestors.put(uri.getServiceKey(), serviceRequestor);
        // The previous URI is still in services here, because services.put runs only after this
        // block; its port finds the server the old requestor sits on, which may differ from the
        // new one. E.g. a key exported on 8000 and again on 8001 is unregistered from the 8000
        // server and registered on the 8001 server.
        if (old != null) {
            LOG.warn("service exported again, the later one is kept: " + uri.getServiceKey());
            servers.get(services.get(uri.getServiceKey()).getPort()).unregisterService(old);
        }
        server.registerService(requestor);
        services.put(uri.getServiceKey(), uri);
        LOG.info("export service " + uri.toFullString());
    }

    public <T> Requestor<T> reference(Class<T> type, URI uri) throws RpcException {
        // Each reference asks the Remoting for its own Client; the unfiltered ClientRequestor is
        // remembered so destroy can release it, while the caller gets the filter chain built from
        // client.filter.
        Client client = getRemoting(uri).connect(uri);
        Requestor<T> requestor = new ClientRequestor<T>(type, uri, client);
        // Only the list update takes the monitor; connecting runs outside it, so a slow connect
        // does not hold up exports or other references.
        synchronized (this) {
            references.add(requestor);
        }
        return FilterManager.buildRequestorChain(requestor, uri.getParameter("client.filter"),
                DEFAULT_CLIENT_FILTER);
    }

    /**
     * Resolves the Remoting extension from the URI's remoting parameter, netty when it is absent;
     * every export and reference looks it up afresh.
     */
    private Remoting getRemoting(URI uri) {
        return ExtensionLocator.getInstance(Remoting.class).getExtension(
                uri.getParameter("remoting", DEFAULT_REMOTING));
    }

    /**
     * A second call returns at once; only destroy resets started and allows another start.
     */
    public synchronized void startServer() {
        if (started) {
            return;
        }
        for (Server server : servers.values()) {
            server.start();
        }
        // The console starts only when stargate.telnet.port holds an integer, and it binds to the
        // local host IP on that port.
        String telnetPort = ConfigUtils.getSysConfig().getString("stargate.telnet.port", null);
        if (StringUtils.isInteger(telnetPort)) {
            try {
                telnetServer = new TelnetServer(new URI.Builder("telnet", NetUtils.getLocalHostIP(), Integer.parseInt(telnetPort)).build());
                telnetServer.start();
            } catch (RuntimeException e) {
                LOG.error("telnet server start failed, port:" + telnetPort, e);
                telnetServer = null;
            }
        }
        started = true;
    }

    /**
     * Returns a copy in export order, since the maps are LinkedHashMaps, so callers can iterate
     * without holding the lock.
     */
    public synchronized List<URI> getServices() {
        return new ArrayList<URI>(services.values());
    }

    public synchronized List<Server> getServers() {
        return new ArrayList<Server>(servers.values());
    }

    /**
     * Null for an unknown key; the requestor returned bypasses the server filters.
     */
    public synchronized Requestor<?> getServiceResquestor(String serviceKey) {
        return serviceRequestors.get(serviceKey);
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Closes the servers and the referenced clients and forgets every service, so the end point
     * can be used again.
     */
    public synchronized void destroy() {
        // Servers are closed only if startServer ran; servers that were never started are just
        // forgotten.
        for (Server server : servers.values()) {
            try {
                if (started) {
                    server.close();
                }
            } catch (Throwable t) {
                LOG.warn("server close error, port:" + server.getPort(), t);
            }
        }
        // A failing close or destroy is logged and the loop goes on, so one bad server or
        // reference does not leave the others open.
        for (Requestor<?> requestor : references) {
            try {
                requestor.destroy();
            } catch (Throwable t) {
                LOG.warn("requestor destroy error, uri:" + requestor.getUri(), t);
            }
        }
        if (telnetServer != null) {
            telnetServer.close();
            telnetServer = null;
        }
        // Emptying the maps and resetting started lets later exports bind ports afresh and lets
        // startServer run again.
        servers.clear();
        services.clear();
        serviceRequestors.clear();
        references.clear();
        started = false;
    }
}
