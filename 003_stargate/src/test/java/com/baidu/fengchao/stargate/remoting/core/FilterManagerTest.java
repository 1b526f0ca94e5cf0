/*
 * Checks the order in which filters run around one call between a reference and its provider,
 * using the TRACE list that TraceFilter fills: a name when a call enters a filter and /name when
 * its result comes back. Each test builds a fresh ConsoleContext, waits until the reference
 * answers, and clears the trace so the warm-up call is not counted. It then checks the trace of a
 * single call.
 */
package com.baidu.fengchao.stargate.remoting.core;

import static org.junit.Assert.assertEquals;

import com.baidu.fengchao.stargate.ConsoleContext;
import com.baidu.fengchao.stargate.ConsoleEchoService;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class FilterManagerTest {

    private ConsoleContext console;

    @Before
    public void setUp() throws Exception {
        console = new ConsoleContext(false);
    }

    @After
    public void tearDown() {
        console.close();
    }

    /** global filters (serviceGlobal s1,nosuch,s2 / referenceGlobal c1) wrap the call in order */
    @Test
    public void globalFiltersChainInOrderAroundTheCall() throws Exception {
        final ConsoleEchoService ref1 = console.ref("ref1");
        ConsoleContext.await(new Callable<String>() {
            public String call() {
                return ref1.echo("warm");
            }
        });
        TraceFilter.TRACE.clear();
        assertEquals("echo:a", ref1.echo("a"));
        // c1 on the caller wraps s1 and s2 on the provider, and results unwind in reverse order.
        // nosuch leaves no entry.
        assertEquals(Arrays.asList("c1", "s1", "s2", "/s2", "/s1", "/c1"), TraceFilter.TRACE);
    }

    /** a binding's filter attribute replaces the global one on both sides */
    @Test
    public void bindingFiltersReplaceGlobalOnes() throws Exception {
        final ConsoleEchoService ref2 = console.ref("ref2");
        ConsoleContext.await(new Callable<String>() {
            public String call() {
                return ref2.echo("warm");
            }
        });
        TraceFilter.TRACE.clear();
        assertEquals(5, ref2.add(2, 3));
        // The ref2 trace has c2 ahead of c1 on the caller and only s2 on the provider.
        assertEquals(Arrays.asList("c2", "c1", "s2", "/s2", "/c1", "/c2"), TraceFilter.TRACE);
    }
}
