package com.baidu.fengchao.example;

import static org.junit.Assert.assertTrue;

import com.baidu.fengchao.tools.api.common.DRAPIMountAPI;
import com.baidu.fengchao.tools.init.RPCServiceHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The README's run: a provider context holding the mount API and the consumer's command line call,
 * through a ZooKeeper on 127.0.0.1 that the test starts. One call only: closing the consumer's
 * context destroys the registries of the JVM, the provider's too.
 */
public class ExampleTest {

    @Test
    public void consumerCallsTheMountApiThroughStargate() throws Exception {
        File dir = Files.createTempDirectory("zk").toFile();
        ServerCnxnFactory zk = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 10);
        zk.startup(new ZooKeeperServer(dir, dir, 2000));
        System.setProperty("example.registry.address", "127.0.0.1:" + zk.getLocalPort());
        ClassPathXmlApplicationContext provider = new ClassPathXmlApplicationContext("provider.xml");
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            RPCServiceHandler.init(provider);
            awaitRegistered("127.0.0.1:" + zk.getLocalPort());
            System.setOut(new PrintStream(printed, true));
            ConsumerMain.main(new String[] {"greeting", "hello", "\"world\""});
        } finally {
            System.setOut(out);
            provider.close();
            zk.shutdown();
            System.clearProperty("example.registry.address");
        }
        String text = printed.toString();
        assertTrue(text, text.contains("responseData=\"Hello, world!\""));
    }

    /** The provider registers in the background; waits until its node is there. */
    private static void awaitRegistered(String address) throws Exception {
        ZooKeeper client = new ZooKeeper(address, 10000, null);
        try {
            String path = "/example/" + DRAPIMountAPI.class.getName() + ":1.0.0:normal";
            for (int i = 0; i < 100 && (client.exists(path, false) == null
                    || client.getChildren(path, false).isEmpty()); i++) {
                Thread.sleep(100);
            }
        } finally {
            client.close();
        }
    }
}
