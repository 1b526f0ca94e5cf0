/*
 * Drives provider and consumer Spring contexts, built from the assembly XML templates with tokens
 * replaced, against one ZooKeeper started for the whole class. The tests check the provider's
 * registry node, how the export port is chosen, calls and checked exceptions, following registry
 * changes, the local store while ZooKeeper is down, direct URLs and validation failures. Every
 * context made through context() and every server from startServer is closed after each test,
 * along with the port cache and instance.id. waitFor polls wherever registration or notification
 * may lag behind the call that caused it.
 */
package com.baidu.fengchao.stargate.assembly.spring.schema.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.baidu.fengchao.stargate.ZkServer;
import com.baidu.fengchao.stargate.assembly.AssemblyEcho;
import com.baidu.fengchao.stargate.assembly.exception.ServiceValidationException;
import com.baidu.fengchao.stargate.assembly.utils.RegistryUtil;
import com.baidu.fengchao.stargate.common.URI;
import com.baidu.fengchao.stargate.common.ext.ExtensionLocator;
import com.baidu.fengchao.stargate.common.utils.LocalCacheUtils;
import com.baidu.fengchao.stargate.common.utils.NetUtils;
import com.baidu.fengchao.stargate.registry.Registry;
import com.baidu.fengchao.stargate.registry.RegistryFactory;
import com.baidu.fengchao.stargate.registry.core.AbstractRegistryFactory;
import com.baidu.fengchao.stargate.registry.core.RegistryLocalStore;
import com.baidu.fengchao.stargate.remoting.EndPoint;
import com.baidu.fengchao.stargate.remoting.Remoting;
import com.baidu.fengchao.stargate.remoting.Server;
import com.baidu.fengchao.stargate.remoting.core.ServerRequestor;
import com.baidu.fengchao.stargate.remoting.exceptions.RpcConnectionException;
import com.baidu.fengchao.stargate.remoting.exceptions.RpcException;
import com.github.zookee.core.ZkClient;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.util.StreamUtils;

/**
 * Provider and consumer Spring contexts of the stargate namespace against a ZooKeeper in this JVM.
 */
public class ServiceReferenceBeanTest {

    /**
     * Service key the provider XML registers under; startServer's URI uses the same version 1.0.0
     * and group normal, so its servers serve this key too.
     */
    private static final String KEY = AssemblyEcho.class.getName() + ":1.0.0:normal";
    private static final String IP = NetUtils.getLocalHostIP();
    /**
     * Local cache keys for the export port; the first keeps a picked port for later exports, so
     * clearPorts empties them between exports.
     */
    private static final String[] PORT_KEYS = { "stargate.protocol.port.direct", "stargate.protocol.port.min",
            "stargate.protocol.port.max" };

    private static ZkServer zk;
    private static ZkClient client;
    private static String tmpDir;

    /**
     * Every context made by context(), closed newest first after each test.
     */
    private final List<GenericXmlApplicationContext> contexts = new ArrayList<GenericXmlApplicationContext>();
    private final List<Server> servers = new ArrayList<Server>();

    /**
     * Port 0 lets the ZooKeeper take a free port, and the client watches that same server; the
     * local store is restarted so it reopens under the new temporary directory.
     */
    @BeforeClass
    public static void startZk() throws Exception {
        zk = new ZkServer().start(0);
        client = new ZkClient.Builder(zk.address()).build();
        // the registry's local store lives below java.io.tmpdir: keep it in a folder of this test
        tmpDir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", Files.createTempDirectory("assembly").toString());
        RegistryLocalStore.getInstance().restart();
    }

    @AfterClass
    public static void stopZk() {
        // Registries are destroyed while ZooKeeper still runs, then java.io.tmpdir is restored and
        // the local store restarted at its old place.
        AbstractRegistryFactory.destroyAll();
        client.close();
        zk.stop();
        System.setProperty("java.io.tmpdir", tmpDir);
        RegistryLocalStore.getInstance().restart();
    }

    @After
    public void closeAll() {
        // Newest first, so a consumer made after its provider is closed before it.
        for (int i = contexts.size() - 1; i >= 0; i--) {
            contexts.get(i).close();
        }
        for (Server server : servers) {
            server.close();
        }
        // The port cache and instance.id are process-wide and would otherwise carry over into the
        // next test.
        clearPorts();
        System.clearProperty("instance.id");
    }

    /**
     * Checks that the node's data is the provider's star URI, that the port accepts connections,
     * and that closing the context removes both the node and the listener.
     */
    @Test
    public void providerExportsRegistersAndUnregisters() throws Exception {
        int port = freePort();
        GenericXmlApplicationContext provider = context("provider.xml", "@BINDING@", "port=\"" + port + "\"");
        // The provider's node is its ip:port below the service key, holding the provider URI as a
        // string.
        final String node = "/assembly/" + KEY + "/" + IP + ":" + port;
        String data = waitFor(new Callable<String>() {
            public String call() {
                return client.readData(String.class, node, null);
            }
        });
        URI uri = URI.valueOf(data);
        assertEquals("star", uri.getProtocol());
        assertEquals(IP + ":" + port, uri.getAddress());
        assertEquals(KEY, uri.getServiceKey());
        new Socket(IP, port).close();

        provider.close();
        // Read without waiting: the node must be gone as soon as close returns.
        assertNull(client.readData(String.class, node, null));
        try {
            new Socket(IP, port).close();
            fail("server still open");
        } catch (IOException expected) {
        }
    }

    /**
     * Each step exports alone and reads back the port, with the port cache cleared in between.
     */
    @Test
    public void portComesFromBindingThenServiceGlobalThenDefaultRangePlusInstanceId() throws Exception {
        int p = freePort();
        int q = freePort();
        System.setProperty("instance.id", "1");
        // With p = 40001, binding port 40000 plus instance.id 1 gives 40001, so instance.id is
        // added to a binding port, and the global port q loses to the binding.
        assertEquals(p, exportedPort("port=\"" + (p - 1) + "\"", "port=\"" + q + "\""));
        System.clearProperty("instance.id");
        clearPorts();
        // A binding range beats the global port; any port within the range passes.
        int port = exportedPort("portRange=\"" + p + "-" + (p + 20) + "\"", "port=\"" + q + "\"");
        assertTrue(port >= p && port <= p + 20);
        clearPorts();
        // With no binding, a global port beats a global range.
        assertEquals(q, exportedPort("", "port=\"" + q + "\" portRange=\"" + p + "-" + (p + 20) + "\""));
        clearPorts();
        port = exportedPort("", "portRange=\"" + p + "-" + (p + 20) + "\"");
        assertTrue(port >= p && port <= p + 20);
        // a picked port is kept for the later services of the process
        assertEquals(String.valueOf(port), LocalCacheUtils.get(PORT_KEYS[0]));
        clearPorts();
        port = exportedPort("", "");
        // With nothing configured, the port falls between 10000 and 11000.
        assertTrue(port >= 10000 && port <= 11000);
    }

    /**
     * Provider p1 must answer every kind of call, including the checked Failure with its message;
     * then p2, started outside Spring and registered by hand, must be picked up and later dropped.
     */
    @Test
    public void consumerCallsProvidersFoundInRegistryAndFollowsTheirChanges() throws Exception {
        startProvider();
        final AssemblyEcho echo = consumer("");
        assertEquals("p1", echo.name());
        AssemblyEcho.Item item = echo.item("a", 3);
        assertEquals("p1:a", item.key);
        assertEquals(3, item.count);
        List<AssemblyEcho.Item> items = echo.items(2);
        assertEquals(2, items.size());
        assertEquals("p1:k1", items.get(1).key);
        assertEquals(1, items.get(1).count);
        try {
            echo.fail("boom");
            fail("no exception");
        } catch (AssemblyEcho.Failure e) {
            assertEquals("boom", e.getMessage());
        }

        URI second = startServer("p2", freePort());
        // Registers through the registry extension named zookeeper at RegistryUtil's address, as a
        // separate provider process would.
        Registry registry = ExtensionLocator.getInstance(RegistryFactory.class).getExtension("zookeeper")
                .getRegistry(RegistryUtil.getAddress());
        registry.register(second);
        // Waits until at least one call lands on p2, which shows the consumer followed the new
        // node.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "p2".equals(echo.name()) ? true : null;
            }
        });
        registry.unregister(second);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                try {
                    // Twenty p1 answers in a row count as p2 being gone; any other answer restarts
                    // the wait.
                    for (int i = 0; i < 20; i++) {
                        if (!"p1".equals(echo.name())) {
                            return null;
                        }
                    }
                    return true;
                } catch (RpcException e) {
                    // a call under way to p2 fails when the consumer drops p2
                    return null;
                }
            }
        });
    }

    /**
     * A consumer made while ZooKeeper is down must still reach p1, the provider an earlier
     * consumer saw while ZooKeeper was up.
     */
    @Test
    public void consumerStartedWhileZookeeperIsDownUsesTheLocalStore() throws Exception {
        startProvider();
        GenericXmlApplicationContext first = context("consumer.xml", "@BINDING@", "");
        assertEquals("p1", first.getBean(AssemblyEcho.class).name());
        first.close();
        // The wait below lasts until no registry reports itself available, so the next consumer
        // cannot reach ZooKeeper.
        zk.stop();
        try {
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    for (Registry registry : AbstractRegistryFactory.getRegistries()) {
                        if (registry.isAvailable()) {
                            return null;
                        }
                    }
                    return true;
                }
            });
            assertEquals("p1", consumer("").name());
        } finally {
            // Restarts on the same port, so the registries' saved address reaches it again.
            zk.start(zk.port());
        }
        // the contexts are closed with ZooKeeper back, so that they unregister
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (Registry registry : AbstractRegistryFactory.getRegistries()) {
                    if (!registry.isAvailable()) {
                        return null;
                    }
                }
                return true;
            }
        });
    }

    /**
     * Direct URLs bypass the registry; with two addresses, calls repeat until both provider names
     * have answered.
     */
    @Test
    public void consumerWithDirectUrlCallsProvidersWithoutRegistry() throws Exception {
        int p1 = startProvider();
        int p2 = freePort();
        startServer("p2", p2);
        // p2 is in no registry: only the direct address leads there
        assertEquals("p2", consumer("directURL=\"star://" + IP + ":" + p2 + "\"").name());
        final AssemblyEcho both = consumer("directURL=\"star://" + IP + ":" + p1 + ",star://" + IP + ":" + p2 + "\"");
        final Set<String> names = new HashSet<String>();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                names.add(both.name());
                return names.size() == 2 ? true : null;
            }
        });
    }

    /**
     * With no provider the consumer context still starts but its first call throws
     * RpcConnectionException; an unknown interface fails context creation for both XMLs with
     * ServiceValidationException inside the BeanCreationException.
     */
    @Test
    public void missingProviderOrInterfaceFailsWithStargateExceptions() throws Exception {
        try {
            consumer("").name();
            fail("no provider, yet called");
        } catch (RpcConnectionException expected) {
        }
        for (String file : new String[] { "provider.xml", "consumer.xml" }) {
            try {
                // The search string includes the closing quote, so only an attribute value ending
                // in the simple name AssemblyEcho is changed.
                context(file, "AssemblyEcho\"", "NoSuchEcho\"");
                fail(file + " loaded");
            } catch (BeanCreationException e) {
                assertTrue(e.contains(ServiceValidationException.class));
            }
        }
    }

    /**
     * Both the registry path and a direct URL must reject a class named as the interface.
     */
    @Test
    public void proxyThatCannotBeMadeFailsTheReferenceDirectOrThroughTheRegistry() throws Exception {
        int port = startProvider();
        // a class where the interface belongs: no proxy can implement it
        for (String binding : new String[] { "", "directURL=\"star://" + IP + ":" + port + "\"" }) {
            try {
                // Two token pairs: the interface becomes the nested Impl class and the binding is
                // filled in; refresh and getBean both run inside the try.
                context("consumer.xml", "AssemblyEcho\"", "AssemblyEcho$Impl\"", "@BINDING@", binding).getBean("echo");
                fail("no failure with " + binding);
            } catch (BeanCreationException e) {
                assertTrue(e.contains(ServiceValidationException.class));
            }
        }
    }

    /**
     * Starts the provider XML on a free port and waits for its registry node, so consumers made
     * next can find it.
     */
    private int startProvider() throws Exception {
        final int port = freePort();
        context("provider.xml", "@BINDING@", "port=\"" + port + "\"");
        waitFor(new Callable<String>() {
            public String call() {
                return client.readData(String.class, "/assembly/" + KEY + "/" + IP + ":" + port, null);
            }
        });
        return port;
    }

    private AssemblyEcho consumer(String binding) throws Exception {
        return context("consumer.xml", "@BINDING@", binding).getBean(AssemblyEcho.class);
    }

    /** a provider outside Spring, as the star end point keeps one server per service */
    private URI startServer(String name, int port) {
        // Interface, version 1.0.0 and group normal give the same service key as the provider XML,
        // so consumers treat this server as one more provider.
        URI uri = new URI.Builder("star", IP, port).param("interface", AssemblyEcho.class.getName())
                .param("version", "1.0.0").param("group", "normal").build();
        AssemblyEcho.Impl impl = new AssemblyEcho.Impl();
        impl.setName(name);
        // The bare ServerRequestor goes on the Server with no filters and no registry entry;
        // callers register the URI themselves if needed, and closeAll closes the server.
        Server server = ExtensionLocator.getInstance(Remoting.class).getExtension("netty").bind(uri);
        server.registerService(new ServerRequestor<AssemblyEcho>(AssemblyEcho.class, uri, impl));
        server.start();
        servers.add(server);
        return uri;
    }

    /**
     * Exports with the given binding and global attributes, reads the port of the first service
     * the star end point holds, checks that something listens there, and closes the context before
     * returning.
     */
    private int exportedPort(String binding, String global) throws Exception {
        GenericXmlApplicationContext provider = context("provider.xml", "@BINDING@", binding, "@GLOBAL@", global);
        EndPoint endPoint = ExtensionLocator.getInstance(EndPoint.class).getExtension("star");
        int port = endPoint.getServices().get(0).getPort();
        new Socket(IP, port).close();
        provider.close();
        // Removed so closeAll does not close it a second time.
        contexts.remove(provider);
        return port;
    }

    private GenericXmlApplicationContext context(String file, String... tokens) throws Exception {
        String xml = StreamUtils.copyToString(new ClassPathResource("assembly/" + file).getInputStream(),
                StandardCharsets.UTF_8);
        for (int i = 0; i < tokens.length; i += 2) {
            xml = xml.replace(tokens[i], tokens[i + 1]);
        }
        xml = xml.replace("@ZK@", zk.address()).replace("@GLOBAL@", "").replace("@BINDING@", "");
        GenericXmlApplicationContext context = new GenericXmlApplicationContext();
        context.load(new ByteArrayResource(xml.getBytes(StandardCharsets.UTF_8)));
        context.refresh();
        contexts.add(context);
        return context;
    }

    private static void clearPorts() {
        for (String key : PORT_KEYS) {
            LocalCacheUtils.set(key, null);
        }
    }

    /**
     * Binds port 0 to learn a free port and closes the socket at once, so the caller can bind that
     * port afterwards.
     */
    private static int freePort() throws IOException {
        ServerSocket socket = new ServerSocket(0);
        try {
            return socket.getLocalPort();
        } finally {
            socket.close();
        }
    }

    /** polls until the call gives a value, at most 10 seconds */
    private static <T> T waitFor(Callable<T> condition) throws Exception {
        // An exception from the condition ends the wait at once; a null result polls again every
        // 20 ms until a call made after the deadline still gives null.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            T value = condition.call();
            if (value != null) {
                return value;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(20);
        }
    }
}
