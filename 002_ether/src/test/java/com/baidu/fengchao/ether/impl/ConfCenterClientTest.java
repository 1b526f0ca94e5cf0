/*
 * Integration tests of the config center client against a test ZooKeeper. setUp stores app1's base
 * and test profiles, the chain app app2 and the node-path app np1, then builds the two shared
 * clients c and np, whose files appear in the local cache. The tests read keyed values, whole
 * files, id files and folders joined from shards, and node-path keys through those clients. They
 * also check that the factory returns the same client, that local reads and failed connections
 * release their resources, and that Spring placeholders resolve.
 */
package com.baidu.fengchao.ether.impl;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.baidu.fengchao.ether.api.IConfCenterClient;
import com.baidu.fengchao.ether.confparser.PropertiesConfRetriever;
import com.baidu.fengchao.ether.confparser.YAMLConfRetriever;
import com.baidu.fengchao.ether.exception.NonExistsKeyException;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Read-only lookups: app1 (type test, version 2.0.0) with chain app app2, and np1 in node path
 * mode.
 */
public class ConfCenterClientTest extends ZkTestBase {
    /**
     * Profile root of app1 version 2.0.0; its base and test children are the base and prefer
     * profiles for type=test.
     */
    static final String P = "/ether/profile/app1/2.0.0/";
    /**
     * Covers an int, a long beyond int range, a decimal, a BigInteger beyond long, a system
     * property placeholder and non-ASCII text.
     */
    static final String A = "k=v\nn=42\nl=9000000000\ndec=1.25\nbig=123456789012345678901\nhome=${ether.test.prop}/x\ncn=中文\n";
    static final String A2 = "k=chain\nchainonly=c\n";
    /**
     * 69 characters cut below into chunks of 9, so shard boundaries fall inside lines: shard 0
     * ends with the b of beta and shard 1 begins with eta=2. Keys parse correctly only if the
     * shards are joined in number order.
     */
    static final String GREEK = "alpha=1\nbeta=2\ngamma=3\ndelta=4\nepsilon=5\nzeta=6\neta=7\ntheta=8\niota=9\n";
    static IConfCenterClient c;
    static IConfCenterClient np;

    @BeforeClass
    public static void setUp() throws Exception {
        // Set before the client is built, so home=${ether.test.prop}/x reads as P/x.
        System.setProperty("ether.test.prop", "P");
        // Instance i1 of app1 is given version 2.0.0, matching P.
        put("/ether/control/app1/i1/current_version", "2.0.0");
        put(P + "base/a.properties", "k=base\nonly.base=x");
        put(P + "test/a.properties", A);
        put(P + "base/b.yaml", "ints: [1, 2]\nlongs: [1, 5000000000]\nnames: [a, b]\nmap: {x: 1, y: two}");
        // c.ids is stored in two shards that join to 1, 2, 3.
        put(P + "base/c.ids.shard0", "1\n2\n");
        put(P + "base/c.ids.shard1", "3\n");
        put(P + "base/mail.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE properties SYSTEM "
                + "\"http://java.sun.com/dtd/properties.dtd\">\n<properties><entry key=\"smtp.host\">mx</entry></properties>");
        // folder_f holds g1 whole and g2 in two shards.
        put(P + "base/folder_f/g1", "7\n8");
        put(P + "base/folder_f/g2.shard0", "7\n");
        put(P + "base/folder_f/g2.shard1", "9");
        put("/ether/profile/app2/1.0.0/base/a.properties", A2);
        // Chains app2, whose a.properties answers keys that app1 lacks.
        c = client("ether-main.properties", "appname=app1\ninstance=i1\ntype=test\napp.chain=app2:i2:base\n");

        String n = "/ether/profile/np1/1.0.0/";
        put(n + "base/conf/ids/x.ids", "1\n2\n3");
        put(n + "base/conf/a/b/y.ids", "5000000000\n4");
        put(n + "base/conf/w.ids", "a\nb");
        put(n + "base/conf/p.properties", "k=base");
        put(n + "test/conf/p.properties", "k=pref");
        // Both greek files are split into 8 identical shards, one under conf and one under
        // conf/sub, so node paths with the same file name must stay apart.
        for (int i = 0; i < 8; i++) {
            String shard = GREEK.substring(i * 9, Math.min(i * 9 + 9, GREEK.length()));
            put(n + "base/conf/greek.properties.shard" + i, shard);
            put(n + "base/conf/sub/greek.properties.shard" + i, shard);
        }
        // keytype=nodepath makes np look files up by their path below the profile.
        np = client("ether-nodepath.properties", "appname=np1\ninstance=i1\ntype=test\nkeytype=nodepath\n");
    }

    @Test
    public void factoryDownloadsAppAndChainFilesOnce() throws Exception {
        // The factory hands back the existing client for the same configuration file.
        assertSame(c, ConfCenterClientFactory.getConfCenterClient("ether-main.properties"));
        // The prefer (test) copy is the one in the local cache, stored with its text unchanged.
        assertEquals(A, new String(Files.readAllBytes(l3("app1/conf/a.properties").toPath()), "UTF-8"));
        // Shards are stored under their ZooKeeper names, suffix included.
        assertTrue(l3("app1/conf/folder_f/g2.shard1").isFile());
        assertTrue(l3("app2/conf/a.properties").isFile());
        // the prefer file replaces the base file as a whole
        assertEquals("none", c.getConfString("a.properties", "only.base", "none"));
    }

    @Test
    public void keyedValues() {
        assertEquals("v", c.getConfString("a.properties", "k"));
        assertEquals(Integer.valueOf(42), c.getConfInt("a.properties", "n"));
        // 9000000000 exceeds int range, so it needs the long getter.
        assertEquals(Long.valueOf(9000000000L), c.getConfLong("a.properties", "l"));
        assertEquals(new BigDecimal("1.25"), c.getConfBigDecimal("a.properties", "dec"));
        assertEquals(new BigInteger("123456789012345678901"), c.getConfBigInteger("a.properties", "big"));
        assertEquals("P/x", c.getConfString("a.properties", "home"));
        assertEquals("中文", c.getConfString("a.properties", "cn"));
        assertEquals(asList(1, 2), c.getConfIntList("b.yaml", "ints"));
        assertEquals(asList(1L, 5000000000L), c.getConfLongList("b.yaml", "longs"));
        assertEquals(asList("a", "b"), c.getConfStringList("b.yaml", "names"));
        Map<String, String> m = new HashMap<String, String>();
        m.put("x", "1");
        m.put("y", "two");
        assertEquals(m, c.getConfStringMap("b.yaml", "map"));
        // chain app: reached for keys the current app lacks, or by app#file
        assertEquals("c", c.getConfString("a.properties", "chainonly"));
        assertEquals("chain", c.getConfString("app2#a.properties", "k"));
        // defaults: missing key, missing file, bad number, unknown app
        assertEquals(Integer.valueOf(7), c.getConfInt("a.properties", "missing", 7));
        assertEquals("d", c.getConfString("none.properties", "k", "d"));
        // k is v, which is not a number, so the default 5 comes back.
        assertEquals(Long.valueOf(5), c.getConfLong("a.properties", "k", 5L));
        List<Integer> deft = Collections.singletonList(0);
        // An unknown app prefix returns the very default object, not a copy.
        assertSame(deft, c.getConfIntList("noapp#b.yaml", "ints", deft));
    }

    @Test
    public void wholeFiles() throws Exception {
        assertEquals(A, c.getConfFileAll("a.properties"));
        assertArrayEquals(A2.getBytes("UTF-8"), c.getConfBytes("app2#a.properties"));
        assertEquals("42", c.getConfProperty("a.properties").getProperty("n"));
        assertEquals("中文", c.getConfProperty("a.properties").getProperty("cn"));
        // Without a prefix the app's file comes first and the chain app's after; with app2# there
        // is only the chain file.
        assertArrayEquals(new String[] {A, A2}, c.getConfFileAllForPlaceHolder("a.properties"));
        assertArrayEquals(new String[] {A2}, c.getConfFileAllForPlaceHolder("app2#a.properties"));
        // A missing whole file throws, unlike the keyed lookups that take a default.
        try {
            c.getConfFileAll("none.properties");
            fail();
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void retrieversReadTheTextAsGiven() {
        // The text is given as a String, so the non-ASCII value must come back unchanged.
        assertEquals("中文", new PropertiesConfRetriever().retrieveString("u.properties", "cn=中文", "cn"));
        try {
            // A missing YAML key raises NonExistsKeyException rather than returning null.
            new YAMLConfRetriever().retrieveString("b.yaml", "ints: [1, 2]", "missing");
            fail();
        } catch (NonExistsKeyException expected) {
        }
    }

    @Test
    public void l3ReadsCloseTheirFiles() throws Exception {
        // Needs /proc/self/fd, so the test runs only where that directory exists.
        Assume.assumeTrue(new File("/proc/self/fd").isDirectory());
        ((ConfCenterClientImpl) c).level2Cache.clear();
        // With the second-level cache cleared, this read has to go to the local file.
        c.getConfBytes("app2#a.properties");
        Path read = l3("app2/conf/a.properties").toPath().toRealPath();
        // No open descriptor of the process may still point at the file just read.
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : fds) {
                // A descriptor closed between listing and reading its link throws, and it is
                // skipped.
                try {
                    assertNotEquals(read, Files.readSymbolicLink(fd));
                } catch (IOException closedMeanwhile) {
                }
            }
        }
    }

    @Test
    public void failedConnectAttemptsAreClosed() throws Exception {
        // Send threads of the clients made earlier, c and np among them, are counted first.
        long before = sendThreads();
        // with no wait for SyncConnected at least the first attempt fails and a new handle is made
        client("ether-nowait.properties", "appname=w1\ninstance=i1\ntype=base\nconnect.timeout=0\n");
        // Only the handle kept by the new client may add a send thread; those of failed attempts
        // must be gone.
        assertEquals(before + 1, sendThreads());
    }

    /**
     * Counts live threads whose names end with SendThread(connStr), one for each open ZooKeeper
     * handle to the test server.
     */
    static long sendThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().endsWith("SendThread(" + connStr + ")")).count();
    }

    @Test
    public void idFilesAndFoldersJoinShards() {
        // The two shards join to the list 1, 2, 3.
        assertEquals(asList(1L, 2L, 3L), c.getConfLongList("c.ids"));
        assertEquals(new HashSet<String>(asList("1", "2", "3")), c.getConfStringSet("c.ids"));
        Map<String, List<Long>> ids = new HashMap<String, List<Long>>();
        ids.put("g1", asList(7L, 8L));
        ids.put("g2", asList(7L, 9L));
        assertEquals(ids, c.getFolderIdList("folder_f"));
        assertEquals(asList("7", "9"), c.getFolderStringList("folder_f").get("g2"));
        // Inverted, each id maps to the files that contain it, so 7 lists both files.
        assertEquals("{7=[g1, g2], 8=[g1], 9=[g2]}", c.getFolderMapList("folder_f").toString());
        // With one file per id, 7 maps to g2 although g1 also holds it.
        assertEquals("{7=g2, 8=g1, 9=g2}", c.getFolderMap("folder_f").toString());
        assertEquals(new HashSet<String>(asList("g1", "g2")), c.getFolderFileNames("folder_f"));
    }

    @Test
    public void nodePathKeys() {
        assertTrue(l3("np1/conf/a/b/y.ids").isFile());
        // The leading slash is optional: both /conf/ids/x.ids and conf/w.ids resolve.
        assertEquals(asList(1, 2, 3), np.getConfIntListForNodePath("/conf/ids/x.ids"));
        assertEquals(asList(1L, 2L, 3L), np.getConfLongListForNodePath("/conf/ids/x.ids"));
        // y.ids holds 5000000000, beyond int range, and is read as longs.
        assertEquals(asList(5000000000L, 4L), np.getConfLongListForNodePath("/conf/a/b/y.ids"));
        assertEquals(asList("a", "b"), np.getConfStringListForNodePath("conf/w.ids"));
        // p.properties comes from the test profile, which overrides base.
        assertEquals("pref", np.getConfString("conf/p.properties", "k"));
    }

    @Test
    public void nodePathShardsJoinInOrder() {
        // two sharded files, so that an unsorted join is unlikely to pass by chance
        for (String file : new String[] {"conf/greek.properties", "conf/sub/greek.properties"}) {
            for (String line : GREEK.split("\n")) {
                // The line itself is the assertion message; the key zeta must give 6.
                assertEquals(line, line.split("=")[1], np.getConfString(file, line.split("=")[0]));
            }
        }
    }

    @Test
    public void springPlaceholders() {
        // ether-placeholder.xml defines a values bean. The expected text covers a plain key, an
        // int, a chain-app key, the XML properties file mail.xml and non-ASCII text.
        ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("ether-placeholder.xml");
        try {
            assertEquals("{plain=v, keyed=42, chain=c, smtp=mx, cn=中文}", ctx.getBean("values").toString());
        } finally {
            ctx.close();
        }
    }
}
