/*
 * Checks the monitor log written for calls a provider serves, by capturing the output of the
 * MonitorLogConsumer logger in a logback ListAppender. With monitoring available, each served
 * call, successful or failing, yields one formatted line, and closing the Spring context stops the
 * consumer thread. With monitoring unavailable, the queue is emptied without call lines and only a
 * stop message is logged. connect builds the ConsoleContext and waits for a first echo, lines
 * snapshots the captured messages, and awaitLine polls until a matching line appears.
 */
package com.baidu.fengchao.stargate.remoting.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.baidu.fengchao.stargate.ConsoleContext;
import com.baidu.fengchao.stargate.ConsoleEchoService;
import com.baidu.fengchao.stargate.common.queue.QueuesHolder;
import com.baidu.fengchao.stargate.common.utils.NetUtils;
import com.baidu.fengchao.stargate.monitoragent.client.MonitorLogConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

public class ServerMonitorFilterTest {

    private final Logger logger = (Logger) LoggerFactory.getLogger(MonitorLogConsumer.class);

    private final ListAppender<ILoggingEvent> appender = new ListAppender<ILoggingEvent>();

    private ConsoleContext console;

    @Before
    public void setUp() {
        // The appender must be started, because logback drops events sent to an appender that is
        // not started.
        appender.start();
        logger.addAppender(appender);
        logger.setLevel(Level.INFO);
        // Non-additive, so these lines reach only this appender and not the parent appenders;
        // tearDown restores both settings.
        logger.setAdditive(false);
    }

    @After
    public void tearDown() {
        logger.detachAppender(appender);
        // A null level makes the logger inherit its level from its parent again.
        logger.setLevel(null);
        logger.setAdditive(true);
        if (console != null) {
            console.close();
        }
    }

    private List<String> lines() {
        List<String> lines = new ArrayList<String>();
        // The consumer logs from its own thread, so the list is copied under its lock.
        synchronized (appender.list) {
            for (ILoggingEvent event : appender.list) {
                lines.add(event.getFormattedMessage());
            }
        }
        return lines;
    }

    private String awaitLine(final String part) throws Exception {
        // Returning null tells await the line is not there yet.
        return ConsoleContext.await(new Callable<String>() {
            public String call() {
                for (String line : lines()) {
                    if (line.contains(part)) {
                        return line;
                    }
                }
                return null;
            }
        });
    }

    private ConsoleEchoService connect(boolean monitor) throws Exception {
        console = new ConsoleContext(monitor);
        final ConsoleEchoService ref = console.ref("ref1");
        ConsoleContext.await(new Callable<String>() {
            public String call() {
                return ref.echo("a");
            }
        });
        return ref;
    }

    private static boolean consumerAlive(String name) {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Consumer threads are named with the consumer name followed by a dash, so the prefix
            // finds them.
            if (thread.isAlive() && thread.getName().startsWith(name + "-")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void availableMonitorLogsEachServedCallUntilClosed() throws Exception {
        ConsoleEchoService ref = connect(true);
        try {
            // The provider's exception reaches the caller as an IllegalStateException with the
            // same message.
            ref.fail("boom");
            fail();
        } catch (IllegalStateException e) {
            assertEquals("boom", e.getMessage());
        }
        String ip = Pattern.quote(NetUtils.getLocalHostIP());
        String ok = awaitLine("method=echo");
        // The IP is quoted so its dots match literally. Both the caller and callee are the local
        // host with varying ports, and the part between version and consumingTime is free.
        assertTrue(ok, ok.matches("role=Callee \\| appID=" + ip + " \\| caller=" + ip + "/" + ip + ":\\d+ \\| callee="
                + ip + "/" + ip + ":\\d+ \\| service=com.baidu.fengchao.stargate.ConsoleEchoService \\| method=echo"
                + " \\| group=normal \\| version=1.0.0 .* \\| consumingTime=\\d+ms \\| success=true"));
        String failed = awaitLine("method=fail");
        assertTrue(failed, failed.contains("success=false | exception=")
                && failed.contains("IllegalStateException: boom"));

        // Closing the Spring context, not the whole console, stops the consumer. Waiting for its
        // stop line before checking the thread avoids a race.
        console.ctx.close();
        awaitLine("MonitorLogConsumer stopped");
        assertFalse(consumerAlive("MonitorLogConsumer"));
    }

    @Test
    public void unavailableMonitorDrainsTheQueueSilently() throws Exception {
        connect(false);
        ConsoleContext.await(new Callable<Boolean>() {
            public Boolean call() {
                // The dumb consumer drains records; await keeps polling until the MonitorLog queue
                // is empty.
                return QueuesHolder.getQueue("MonitorLog").isEmpty() ? true : null;
            }
        });
        console.ctx.close();
        // Exactly one line is logged, the stop message, so no call line was written.
        assertEquals("[MonitorLogDumbConsumer stopped]", lines().toString());
        assertFalse(consumerAlive("MonitorLogDumbConsumer"));
    }
}
