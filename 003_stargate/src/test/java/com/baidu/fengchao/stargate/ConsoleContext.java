package com.baidu.fengchao.stargate;

import com.baidu.fengchao.stargate.assembly.spring.schema.bean.ReferenceGlobalConfig;
import com.baidu.fengchao.stargate.assembly.spring.schema.bean.ServiceGlobalConfig;

import java.util.concurrent.Callable;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * console/stargate.xml on a fresh ZooKeeper: two exported ConsoleEchoService (groups normal and
 * other, the second with its own server filter) and a reference to each ("ref1", "ref2").
 */
public class ConsoleContext {

    public final ZkServer zk;

    public final ClassPathXmlApplicationContext ctx;

    public ConsoleContext(boolean monitor) throws Exception {
        zk = new ZkServer().start(0);
        System.setProperty("console.zk", zk.address());
        System.setProperty("console.monitor", String.valueOf(monitor));
        ctx = new ClassPathXmlApplicationContext("console/stargate.xml");
    }

    public ConsoleEchoService ref(String name) {
        return ctx.getBean(name, ConsoleEchoService.class);
    }

    /** closes the context and the ZooKeeper and forgets the globals the XML set */
    public void close() {
        try {
            ctx.close();
        } finally {
            zk.stop();
            ServiceGlobalConfig.getInstance().setFilter(null);
            ReferenceGlobalConfig.getInstance().setFilter(null);
            System.clearProperty("console.zk");
            System.clearProperty("console.monitor");
        }
    }

    /** the first non-null, non-throwing result of the call, polled for at most 10 seconds */
    public static <T> T await(Callable<T> call) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try {
                T result = call.call();
                if (result != null) {
                    return result;
                }
            } catch (Exception e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }
}
