/*
 * Checks that a live configuration client for app r1, whose chain also reads app r2, reloads its
 * values when a trigger_update control node changes. setUp seeds the nodes and builds one shared
 * client. The tests then rewrite nodes, bump a trigger, and poll until the client or its listeners
 * show the change. The white_list node decides whether this host takes part. The last test
 * restarts the server to check that the client replaces its ZooKeeper session and watches again.
 * All tests share the client and the nodes, so a change made in one stays visible to the next.
 */
package com.baidu.fengchao.ether.impl;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.baidu.fengchao.ether.api.ChangedCallBack;
import com.baidu.fengchao.ether.api.IConfCenterClient;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.Collections;

import org.apache.zookeeper.ZooKeeper;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Live refresh of app r1 (chain app r2) after trigger_update is set.
 */
public class ConfRefreshTest extends ZkTestBase {
    /**
     * Base-profile paths of version 1.0.0 for r1 and r2; file nodes are put by appending their
     * names.
     */
    static final String R1 = "/ether/profile/r1/1.0.0/base/";
    static final String R2 = "/ether/profile/r2/1.0.0/base/";
    static IConfCenterClient c;
    /**
     * Textual addresses built in setUp; the white lists in the tests are made from them.
     */
    static String local;
    static String other;

    @BeforeClass
    public static void setUp() throws Exception {
        byte[] ip = InetAddress.getLocalHost().getAddress();
        local = InetAddress.getByAddress(ip).getHostAddress();
        ip[ip.length - 1] ^= 1;
        other = InetAddress.getByAddress(ip).getHostAddress();
        // The trigger nodes hold a starting value before the client is built, so later writes
        // change nodes that already exist.
        put("/ether/control/r1/i1/trigger_update", "0");
        put("/ether/control/r2/i2/trigger_update", "0");
        put(R1 + "a.properties", "k=1");
        put(R1 + "w.properties", "w=1");
        put(R1 + "old.properties", "o=1");
        put(R1 + "folder_f/g1", "5");
        put(R2 + "b.properties", "m=1");
        // The client reads r1 as instance i1 and, through app.chain, r2 as instance i2 from its
        // base profile; the second test reads r2's values through this same client.
        c = client("ether-refresh.properties", "appname=r1\ninstance=i1\napp.chain=r2:i2:base\n");
    }

    /**
     * Listener that keeps the last value delivered to it; got is volatile so the polling test
     * thread sees a write made on whichever thread runs the callback.
     */
    static class Rec implements ChangedCallBack {
        final String type;
        volatile Object got;

        Rec(String type) {
            this.type = type;
        }

        public void fileChanged(String content) {
            got = content;
        }

        public void fileChanged(byte[] rawValue) {
            got = rawValue;
        }

        public void folderChanged(Object[] value) {
            got = value;
        }

        public String getType() {
            return type;
        }
    }

    @Test
    public void triggerRefreshesValuesAndCallsListeners() throws Exception {
        // A null type, TYPE_BYTES and TYPE_FOLDER each ask for a different callback form; the
        // asserts below expect a String, the UTF-8 bytes and a pair of arrays.
        final Rec plain = new Rec(null);
        final Rec bytes = new Rec(ChangedCallBack.TYPE_BYTES);
        final Rec folder = new Rec(ChangedCallBack.TYPE_FOLDER);
        c.addConfListener("a.properties", plain);
        c.addConfListener("a.properties", bytes);
        c.addConfListener("folder_f", folder);
        assertEquals("1", c.getConfString("a.properties", "k"));

        // Both addresses are listed, separated by a comma and a space, so this host is on the list
        // and the refresh must apply.
        put("/ether/control/r1/i1/white_list", other + ", " + local);
        put(R1 + "a.properties", "k=2");
        put(R1 + "folder_f/g1", "6");
        zk.delete(R1 + "old.properties", -1);
        // The edits above are all written before the trigger, so one refresh picks them up
        // together.
        put("/ether/control/r1/i1/trigger_update", "1");
        await(() -> plain.got != null && bytes.got != null && folder.got != null);

        assertEquals("2", c.getConfString("a.properties", "k"));
        assertEquals("k=2", plain.got);
        assertArrayEquals("k=2".getBytes("UTF-8"), (byte[]) bytes.got);
        Object[] f = (Object[]) folder.got;
        // The folder callback gets two parallel arrays, child names and their values, here the
        // single child g1 holding 6.
        assertArrayEquals(new Object[] {new String[] {"g1"}, new String[] {"6"}}, f);
        // The same folder is also offered as id lists, with the text 6 parsed as the long 6.
        assertEquals(asList(6L), c.getFolderIdList("folder_f").get("g1"));
        // files gone from ZooKeeper leave the local cache
        assertFalse(l3("r1/conf/old.properties").exists());
        assertEquals("gone", c.getConfString("old.properties", "o", "gone"));
    }

    @Test
    public void whiteListWithoutThisHostKeepsOldValues() throws Exception {
        // Only the other address is listed, so r1's refresh must be skipped on this host.
        put("/ether/control/r1/i1/white_list", other);
        put(R1 + "w.properties", "w=2");
        put("/ether/control/r1/i1/trigger_update", "2");
        // r2 has no white list; its refresh runs after r1's trigger on the same event thread
        put(R2 + "b.properties", "m=2");
        put("/ether/control/r2/i2/trigger_update", "2");
        await(() -> "2".equals(c.getConfString("b.properties", "m")));
        // Once b.properties shows its new value, r1's trigger has been handled already, so w still
        // reading 1 shows the skip and not a delay.
        assertEquals("1", c.getConfString("w.properties", "w"));
    }

    @Test
    public void reconnectClosesTheOldClient() throws Exception {
        // Reads the client's private zk field so the session in use before and after the restart
        // can be compared.
        Field f = ConfCenterClientImpl.class.getDeclaredField("zk");
        f.setAccessible(true);
        ZooKeeper old = (ZooKeeper) f.get(c);
        // down long enough for re-arming the watches to fail with a connection loss
        restartZk(3000);
        // The field holds a new ZooKeeper once the client has reconnected; the old one must be
        // closed, not left running.
        await(() -> f.get(c) != old);
        assertTrue(old.getState().toString(), !old.getState().isAlive());
        // the refreshers of both apps watch again on the new session
        await(() -> server.getZooKeeperServer().getZKDatabase().getDataTree().getWatchesByPath().toMap()
                .getOrDefault("/ether/control/r2/i2/trigger_update", Collections.emptySet())
                .contains(((ZooKeeper) f.get(c)).getSessionId()));
    }
}
