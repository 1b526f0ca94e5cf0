/*
 * Starts an in-JVM ZooKeeper once for the class and registers real StarEndPoint providers of Echo
 * in it, each test under its own group. References come from cluster/reference.xml with
 * placeholders filled in and are loaded into a Spring context. spread tallies which provider
 * answered each call, so clusters, load balancers, routers and availability checks show up as
 * counts such as "{A=1, B=1}". The last tests drive FailoverClusterRequestor directly over a
 * scripted one-node directory, and NettyClient through a fake channel, reading private fields by
 * reflection. Providers and contexts go into static lists that stopAll closes after the class.
 */
package com.baidu.fengchao.stargate.cluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.baidu.fengchao.stargate.ZkServer;
import com.baidu.fengchao.stargate.cluster.core.FailoverClusterRequestor;
import com.baidu.fengchao.stargate.cluster.directory.StaticDirectory;
import com.baidu.fengchao.stargate.common.Callback;
import com.baidu.fengchao.stargate.common.Request;
import com.baidu.fengchao.stargate.common.Requestor;
import com.baidu.fengchao.stargate.common.Response;
import com.baidu.fengchao.stargate.common.URI;
import com.baidu.fengchao.stargate.common.ext.ExtensionLocator;
import com.baidu.fengchao.stargate.common.utils.NetUtils;
import com.baidu.fengchao.stargate.registry.Registry;
import com.baidu.fengchao.stargate.registry.RegistryFactory;
import com.baidu.fengchao.stargate.remoting.RpcContext;
import com.baidu.fengchao.stargate.remoting.RpcStatus;
import com.baidu.fengchao.stargate.remoting.client.NettyClient;
import com.baidu.fengchao.stargate.remoting.core.CallFuture;
import com.baidu.fengchao.stargate.remoting.core.RpcRequest;
import com.baidu.fengchao.stargate.remoting.core.RpcResponse;
import com.baidu.fengchao.stargate.remoting.core.StarEndPoint;
import com.baidu.fengchao.stargate.remoting.exceptions.RpcConnectionException;
import com.baidu.fengchao.stargate.remoting.exceptions.RpcSystemException;
import com.baidu.fengchao.stargate.remoting.exceptions.RpcTimeoutException;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.jboss.netty.channel.Channel;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.core.io.ByteArrayResource;

/**
 * Clusters, load balancers, routers, timeouts and async calls of references built from the Spring
 * namespace, against real providers registered in an in-JVM ZooKeeper. Each test has its own
 * group, so it sees only its own providers.
 */
public class ClusterTest {

    public interface Echo {
        /** The provider's name after holding the call; ids starting with "fail" throw. */
        String call(String id, long holdMillis) throws Exception;
    }

    /**
     * The same call with a Callback in place of the return value; references use it through their
     * asyncInterface attribute.
     */
    public interface EchoAsync {
        void call(String id, long holdMillis, Callback<String> callback);
    }

    /**
     * A provider answers with its own name, so the answer shows which one the cluster chose.
     */
    static class Provider implements Echo {
        final String name;
        final AtomicInteger calls = new AtomicInteger();
        final StarEndPoint endPoint = new StarEndPoint();
        /**
         * Set by providers once a free port is known; it is both the export address and the
         * registered URI.
         */
        URI uri;

        Provider(String name) {
            this.name = name;
        }

        public String call(String id, long holdMillis) throws Exception {
            // Counted before the hold and the throw, so attempts that fail or time out are counted
            // too.
            calls.incrementAndGet();
            Thread.sleep(holdMillis);
            if (id.startsWith("fail")) {
                throw new IllegalArgumentException(id);
            }
            return name;
        }

        /** Closes the provider; its clients get a moment to see the connection close. */
        void stop() throws InterruptedException {
            endPoint.destroy();
            Thread.sleep(100);
        }
    }

    private static ZkServer zk;
    private static Registry registry;
    private static final List<Provider> PROVIDERS = new ArrayList<Provider>();
    private static final List<GenericXmlApplicationContext> CONTEXTS = new ArrayList<GenericXmlApplicationContext>();

    @BeforeClass
    public static void startZooKeeper() throws Exception {
        zk = new ZkServer().start(0);
        // The zookeeper registry extension under the cluster path; providers register through it
        // and providers() polls it.
        registry = ExtensionLocator.getInstance(RegistryFactory.class).getExtension("zookeeper")
                .getRegistry(URI.valueOf("zookeeper://" + zk.address() + "/cluster"));
    }

    @AfterClass
    public static void stopAll() throws Exception {
        for (GenericXmlApplicationContext context : CONTEXTS) {
            context.close();
        }
        for (Provider provider : PROVIDERS) {
            provider.endPoint.destroy();
        }
        registry.destroy();
        zk.stop();
    }

    /**
     * Starts and registers the providers of a group, each given as "name[@host][?binding params]"
     * (host defaults to this host's IP), as a service's binding.star would export them.
     */
    private static List<Provider> providers(String group, String... specs) throws Exception {
        List<Provider> started = new ArrayList<Provider>();
        for (String spec : specs) {
            // The name is the spec up to its first "@" or "?", e.g. "R@localhost" gives "R" and
            // "A?weight=1" gives "A".
            Provider provider = new Provider(spec.replaceAll("[@?].*", ""));
            // The host drops everything up to "@" and from "?", so "R@localhost?x=1" gives
            // "localhost".
            String host = spec.contains("@") ? spec.replaceAll(".*@|\\?.*", "") : NetUtils.getLocalHostIP();
            // The trailing "&" joins the binding params to the interface parameter, e.g.
            // "weight=1&interface=...".
            String params = spec.contains("?") ? spec.substring(spec.indexOf('?') + 1) + "&" : "";
            // Opening and closing a socket on port 0 borrows a free port number from the OS for
            // the endpoint.
            ServerSocket socket = new ServerSocket(0);
            socket.close();
            provider.uri = URI.valueOf("star://" + host + ":" + socket.getLocalPort() + "?" + params + "interface="
                    + Echo.class.getName() + "&version=1.0.0&group=" + group);
            provider.endPoint.export(provider.uri, provider);
            provider.endPoint.startServer();
            registry.register(provider.uri);
            PROVIDERS.add(provider);
            started.add(provider);
        }
        long end = System.currentTimeMillis() + 10000;
        // Waits up to 10 s until a lookup by the first provider's URI lists all of the group's
        // providers, so the reference built next sees them all.
        while (registry.lookup(started.get(0).uri).size() < specs.length && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return started;
    }

    /** A reference of the group from cluster/reference.xml, with extra attributes and binding.star attributes. */
    @SuppressWarnings("unchecked")
    private static <T> T reference(String group, String attributes, String binding) throws Exception {
        String xml = new String(Files.readAllBytes(Paths.get(ClusterTest.class.getResource("/cluster/reference.xml")
                .toURI())), "UTF-8").replace("@ZK@", zk.address()).replace("@GROUP@", group)
                .replace("@REF@", attributes).replace("@BINDING@", binding);
        // Each reference gets its own context, kept in CONTEXTS so stopAll closes it.
        GenericXmlApplicationContext context = new GenericXmlApplicationContext(new ByteArrayResource(
                xml.getBytes("UTF-8")));
        CONTEXTS.add(context);
        return (T) context.getBean("ref");
    }

    /** How many of n calls each provider answered; "down" counts the system failures. */
    private static String spread(Echo echo, String id, int n) throws Exception {
        // A TreeMap sorts the answers, and lower-case "down" sorts after the upper-case names, so
        // the result reads e.g. "{B=1, down=1}".
        Map<String, Integer> counts = new TreeMap<String, Integer>();
        for (int i = 0; i < n; i++) {
            String answer;
            try {
                answer = echo.call(id, 0);
            } catch (RpcSystemException e) {
                answer = "down";
            }
            counts.put(answer, counts.containsKey(answer) ? counts.get(answer) + 1 : 1);
        }
        return counts.toString();
    }

    private static int failed(Provider provider) {
        // The provider's expirable failure count as RpcStatus keeps it for its URI.
        return RpcStatus.getStatus(provider.uri).getExpirableFailed();
    }

    @Test
    public void failfastIsTheDefaultAndReportsTheOneProvidersFailure() throws Exception {
        List<Provider> p = providers("ff", "A?weight=1", "B?weight=1");
        Echo echo = reference("ff", "", "loadBalance=\"roundrobin\" callTimeout=\"3000\"");
        // Round robin over equal weights alternates, so two calls give one to each provider.
        assertEquals("{A=1, B=1}", spread(echo, "x", 2));
        p.get(0).stop();
        // the call that picks A fails; B is not tried for it
        assertEquals("{B=1, down=1}", spread(echo, "x", 2));
        // B answered one call in each of the two spreads.
        assertEquals(2, p.get(1).calls.get());
    }

    @Test
    public void failoverRetriesSystemFailuresOnAnotherProviderUpToRetryTimes() throws Exception {
        List<Provider> p = providers("fo", "A?weight=1", "B?weight=1");
        Echo echo = reference("fo", "", "cluster=\"failover\" retryTimes=\"3\" retryPeriod=\"20\" "
                + "loadBalance=\"roundrobin\" callTimeout=\"3000\"");
        try {
            echo.call("fail", 0);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("fail", e.getMessage());
        }
        // a business exception is not retried
        assertEquals(1, p.get(0).calls.get() + p.get(1).calls.get());

        p.get(0).stop();
        // With A stopped, all four calls still end at B.
        assertEquals("{B=4}", spread(echo, "x", 4));
        assertTrue(failed(p.get(0)) > 0);

        p.get(1).stop();
        int before = failed(p.get(0)) + failed(p.get(1));
        assertEquals("{down=1}", spread(echo, "x", 1));
        // A single call against two stopped providers adds exactly three failures between them,
        // the count retryTimes gives.
        assertEquals(3, failed(p.get(0)) + failed(p.get(1)) - before);
    }

    @Test
    public void callSlowerThanCallTimeoutEndsWithRpcTimeoutException() throws Exception {
        providers("to", "A");
        Echo echo = reference("to", "", "callTimeout=\"200\"");
        long start = System.currentTimeMillis();
        try {
            echo.call("x", 1500);
            fail();
        } catch (RpcTimeoutException e) {
            // Ending well before the 1500 ms hold shows the client gave up at its 200 ms
            // callTimeout instead of waiting for the answer.
            assertTrue(System.currentTimeMillis() - start < 1400);
        }
    }

    @Test
    public void timeoutReachesACallbackThatThrowsOnceAndNothingAfterIt() throws Exception {
        providers("tt", "A");
        EchoAsync echo = reference("tt", "asyncInterface=\"" + EchoAsync.class.getName() + "\"", "callTimeout=\"200\"");
        final List<String> delivered = new CopyOnWriteArrayList<String>();
        echo.call("x", 1500, new Callback<String>() {
            public void handleResult(String msg) {
                delivered.add(msg);
            }

            public void handleError(Throwable e) {
                delivered.add(e.getClass().getSimpleName());
                // Throwing from handleError checks that a failing callback does not lead to a
                // second delivery.
                throw new IllegalStateException("callback failed");
            }
        });
        // past the later timeout scans and the provider's late answer
        Thread.sleep(2000);
        // Exactly one entry: the timeout reached the callback once, and the provider's late answer
        // was dropped.
        assertEquals("[RpcTimeoutException]", delivered.toString());
    }

    @Test
    public void loadBalancersSpreadCallsByTheProvidersWeights() throws Exception {
        final List<Provider> p = providers("lb", "W1?weight=1", "W3?weight=3");
        // Weights 1 and 3 under round robin split 8 calls as 2 and 6.
        assertEquals("{W1=2, W3=6}", spread(reference("lb", "", "loadBalance=\"roundrobin\""), "x", 8));

        // random is the default: W3 gets three quarters of the calls
        String random = spread(reference("lb", "", ""), "x", 400);
        // Extracts W3's count; three quarters of 400 is 300, and the test accepts 250 to 350.
        int w3 = Integer.parseInt(random.replaceAll(".*W3=(\\d+).*", "$1"));
        assertTrue(random, w3 > 250 && w3 < 350);

        // leastactive: while one call is held on a provider, the next goes to the idle one
        final Echo least = reference("lb", "", "loadBalance=\"leastactive\"");
        // Resetting the counters lets the wait loop below count only the leastactive calls.
        p.get(0).calls.set(0);
        p.get(1).calls.set(0);
        ExecutorService pool = Executors.newFixedThreadPool(2);
        List<Future<String>> calls = new ArrayList<Future<String>>();
        for (int i = 1; i <= 2; i++) {
            calls.add(pool.submit(() -> least.call("x", 400)));
            long end = System.currentTimeMillis() + 5000;
            // Waits until the provider has the i-th call, so the second call is balanced while the
            // first is still held for 400 ms.
            while (p.get(0).calls.get() + p.get(1).calls.get() < i && System.currentTimeMillis() < end) {
                Thread.sleep(5);
            }
        }
        // Different answers mean the two concurrent calls went to different providers.
        assertTrue(!calls.get(0).get(5, TimeUnit.SECONDS).equals(calls.get(1).get(5, TimeUnit.SECONDS)));
        pool.shutdown();
    }

    @Test
    public void localhostPriorRouterKeepsTheProvidersOnThisHost() throws Exception {
        // L registers with this host's IP and R with localhost; the router keeps only L.
        providers("lhp", "L", "R@localhost");
        Echo echo = reference("lhp", "", "router=\"localhostprior\" loadBalance=\"roundrobin\"");
        assertEquals("{L=10}", spread(echo, "x", 10));
        // with none on this host all stay
        providers("lhp2", "R1@localhost", "R2@localhost");
        echo = reference("lhp2", "", "router=\"localhostprior\" loadBalance=\"roundrobin\"");
        assertEquals("{R1=5, R2=5}", spread(echo, "x", 10));
    }

    @Test
    public void dynamicFlowRouterKeepsTheProvidersTaggedInTheRpcContext() throws Exception {
        // M is tagged major, N minor and O has no tag.
        providers("dyn", "M?router.cluster.tag=major", "N?router.cluster.tag=minor", "O");
        Echo echo = reference("dyn", "", "router=\"dynamicflow\" loadBalance=\"roundrobin\"");
        try {
            RpcContext.getContext().set("router.dynamicflow.majortag", "major");
            assertEquals("{M=6}", spread(echo, "x", 6));
            // With both tags set, only N answers, so the minor tag wins.
            RpcContext.getContext().set("router.dynamicflow.minortag", "minor");
            assertEquals("{N=6}", spread(echo, "x", 6));
            RpcContext.getContext().set("router.dynamicflow.majortag", "none").remove("router.dynamicflow.minortag");
            // A major tag that no provider has, with no minor tag, leaves all three providers,
            // five calls each.
            assertEquals("{M=5, N=5, O=5}", spread(echo, "x", 15));
        } finally {
            // Removes the context so the tags do not reach later calls.
            RpcContext.removeContext();
        }
    }

    @Test
    public void idRouterKeepsTheProvidersWhoseTagTheRuleFolderGivesForTheId() throws Exception {
        // folder_clusterids on the classpath: file tagA lists 1001 and 1002, file tagB lists 2001
        providers("id", "I1?router.cluster.tag=tagA", "I2?router.cluster.tag=tagB");
        Echo echo = reference("id", "", "router=\"id\" routerIdRuleLoc=\"clusterids\" loadBalance=\"roundrobin\"");
        // 1001 is listed under tagA, so only I1 answers.
        assertEquals("{I1=4}", spread(echo, "1001", 4));
        assertEquals("{I2=4}", spread(echo, "2001", 4));
        // 9999 is in no file, so both providers stay.
        assertEquals("{I1=5, I2=5}", spread(echo, "9999", 10));
        // the id taken from the RpcContext instead of the first parameter
        providers("idc", "J1?router.cluster.tag=tagA", "J2?router.cluster.tag=tagB");
        Echo byContext = reference("idc", "", "router=\"id\" routerIdRuleLoc=\"clusterids\" "
                + "rourerIdSrcAccess=\"context\" routerIdSrcIndex=\"vip\" loadBalance=\"roundrobin\"");
        try {
            // The id 2001 read from the context key vip outweighs the 1001 passed as first
            // parameter, so only J2 answers.
            RpcContext.getContext().set("vip", 2001);
            assertEquals("{J2=10}", spread(byContext, "1001", 10));
        } finally {
            RpcContext.removeContext();
        }
    }

    @Test
    public void asyncReferenceDeliversResultsAndErrorsToTheCallback() throws Exception {
        providers("as", "A");
        EchoAsync echo = reference("as", "asyncInterface=\"" + EchoAsync.class.getName() + "\"", "");
        // CallFuture serves as the callback, and get waits for what reaches it.
        CallFuture<String> result = new CallFuture<String>();
        echo.call("x", 0, result);
        assertEquals("A", result.get(5, TimeUnit.SECONDS));
        CallFuture<String> error = new CallFuture<String>();
        echo.call("fail-async", 0, error);
        try {
            error.get(5, TimeUnit.SECONDS);
            fail();
        } catch (IllegalArgumentException e) {
            // get rethrows the provider's own IllegalArgumentException with its message.
            assertEquals("fail-async", e.getMessage());
        }
    }

    @Test
    public void providerFailingFailedCheckTimesIsSkippedUntilStatusExpireTime() throws Exception {
        List<Provider> p = providers("av", "A?weight=1", "B?weight=1");
        Echo echo = reference("av", "", "failedCheck=\"2\" statusExpireTime=\"1000\" loadBalance=\"roundrobin\" "
                + "callTimeout=\"3000\"");
        assertEquals("{A=1, B=1}", spread(echo, "x", 2));
        p.get(0).stop();
        // With failedCheck 2, round robin sends A two calls that fail; after that A is skipped and
        // B takes the other six.
        assertEquals("{B=6, down=2}", spread(echo, "x", 8));
        long lastFailure = System.currentTimeMillis();
        String answer;
        // Calls every 50 ms until one is sent to A again and fails, or 5 s pass.
        do {
            Thread.sleep(50);
            answer = spread(echo, "x", 1);
        } while (answer.equals("{B=1}") && System.currentTimeMillis() - lastFailure < 5000);
        assertEquals("{down=1}", answer);
        // A came back no sooner than about statusExpireTime (1000 ms) after its last failure, less
        // 100 ms of slack because lastFailure is taken after the spread ended.
        assertTrue(System.currentTimeMillis() - lastFailure >= 900);
    }

    /**
     * A failover requestor over one node that answers each call with the next outcome: a String
     * is the result, an RpcSystemException the failure it reports, another RuntimeException is
     * thrown and any other Throwable goes to handleError.
     */
    private static FailoverClusterRequestor<Echo> failover(final Queue<Object> outcomes) {
        // The node URI carries retries.period=20 for the requestor; port 1 is never contacted
        // because the node is scripted.
        final URI uri = URI.valueOf("star://127.0.0.1:1/x?retries.period=20");
        List<Requestor<Echo>> nodes = new ArrayList<Requestor<Echo>>();
        nodes.add(new Requestor<Echo>() {
            public Class<Echo> getInterface() {
                return Echo.class;
            }

            public URI getUri() {
                return uri;
            }

            public boolean isAvailable() {
                return true;
            }

            public void request(Request request, Callback<Response> callback) {
                // Each request, first or retried, takes the next outcome; an empty queue makes
                // remove throw.
                Object outcome = outcomes.remove();
                if (outcome instanceof String || outcome instanceof RpcSystemException) {
                    // A String becomes the response's result and an RpcSystemException the
                    // response's exception, both delivered through handleResult.
                    callback.handleResult(outcome instanceof String ? new RpcResponse(request.getId(), outcome, null)
                            : new RpcResponse(request.getId(), null, (Throwable) outcome));
                } else if (outcome instanceof RuntimeException) {
                    throw (RuntimeException) outcome;
                } else {
                    callback.handleError((Throwable) outcome);
                }
            }

            public void destroy() {
            }
        });
        // A StaticDirectory over the single scripted node.
        return new FailoverClusterRequestor<Echo>(new StaticDirectory<Echo>(nodes));
    }

    private static RpcRequest call() {
        // A request for Echo.call("x", 0) with parameter types matching the interface.
        return new RpcRequest(URI.valueOf("star://127.0.0.1:1/x"), "call", new Class<?>[] { String.class,
                long.class }, new Object[] { "x", 0L });
    }

    @Test
    public void failoverForgetsARequestWhoseTransportReportsAnError() throws Exception {
        // The only outcome is an IOException, which the node hands to handleError.
        FailoverClusterRequestor<Echo> failover = failover(new ConcurrentLinkedQueue<Object>(
                Arrays.<Object>asList(new IOException("reset"))));
        CallFuture<Response> future = new CallFuture<Response>();
        failover.request(call(), future);
        try {
            future.get(5, TimeUnit.SECONDS);
            fail();
        } catch (ExecutionException e) {
            // The future fails with the transport's error as its cause.
            assertEquals("reset", e.getCause().getMessage());
        }
        // Each of the requestor's four private maps must be empty, so the failed request left no
        // entry behind.
        for (String name : new String[] { "retries", "requestMap", "requestedMap", "callbackMap" }) {
            Field map = FailoverClusterRequestor.class.getDeclaredField(name);
            map.setAccessible(true);
            assertEquals(name, 0, ((Map<?, ?>) map.get(failover)).size());
        }
        failover.destroy();
    }

    @Test
    public void failoverGoesOnRetryingAfterAResendThrows() throws Exception {
        // Outcomes in order: a connection failure, a resend that throws, another connection
        // failure, then the result A.
        Queue<Object> outcomes = new ConcurrentLinkedQueue<Object>(Arrays.<Object>asList(
                new RpcConnectionException("down"), new IllegalStateException("resend"),
                new RpcConnectionException("down"), "A"));
        FailoverClusterRequestor<Echo> failover = failover(outcomes);
        failover.request(call(), new CallFuture<Response>());
        // Waits until the first request has used the connection failure and the throwing resend.
        while (outcomes.size() > 2) {
            Thread.sleep(5);
        }
        CallFuture<Response> second = new CallFuture<Response>();
        failover.request(call(), second);
        // The second request still gets A, so the requestor went on working after a resend threw.
        assertEquals("A", second.get(5, TimeUnit.SECONDS).getResult());
        failover.destroy();
    }

    @Test
    public void twoThreadsSendingWhileTheChannelIsNotReadyConnectOnce() throws Exception {
        // A one-second accept timeout keeps the second accept at the end from blocking forever.
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        server.setSoTimeout(1000);
        final URI uri = URI.valueOf("star://127.0.0.1:" + server.getLocalPort() + "/x");
        final NettyClient client = new NettyClient();
        client.connect(uri);
        // Accepts and closes the first connection, so the client's real channel is gone.
        server.accept().close();
        // then a channel that is not ready, and that holds each sender's check until both have made it
        final CountDownLatch bothChecked = new CountDownLatch(2);
        Field channel = NettyClient.class.getDeclaredField("channel");
        channel.setAccessible(true);
        // Every method of the proxy channel returns false, and each call waits until both senders
        // have made theirs, so both see a channel that is not ready before either reconnects.
        channel.set(client, Proxy.newProxyInstance(Channel.class.getClassLoader(), new Class<?>[] { Channel.class },
                (proxy, method, args) -> {
                    bothChecked.countDown();
                    bothChecked.await(5, TimeUnit.SECONDS);
                    return false;
                }));
        ExecutorService pool = Executors.newFixedThreadPool(2);
        try {
            List<Future<Object>> sends = new ArrayList<Future<Object>>();
            for (int i = 0; i < 2; i++) {
                sends.add(pool.submit(() -> {
                    client.transceive(new RpcRequest(uri, "call", new Class<?>[0], new Object[0]),
                            new CallFuture<Response>());
                    return null;
                }));
            }
            for (Future<Object> send : sends) {
                // Both sends must finish within 10 s.
                send.get(10, TimeUnit.SECONDS);
            }
            // The one reconnect is accepted here; a second accept must time out, so the two
            // senders connected only once.
            server.accept().close();
            try {
                server.accept().close();
                fail("connected twice");
            } catch (SocketTimeoutException expected) {
            }
        } finally {
            pool.shutdown();
            client.close();
            server.close();
        }
    }
}
