/*
 * Checks that both SysConfig implementations give the same values from the same data, that a
 * system property switches which one Spring XML placeholders use, and that folder maps drive
 * IdRouter. The class setup starts one in-JVM ZooKeeper, writes every file both into ZooKeeper and
 * into a temp directory, and puts that directory on a new context class loader before either
 * SysConfig is built. All tests share that loader, the server and the two instances. Each test
 * changes system properties only through prop, and restoreProperties undoes those changes after
 * the test.
 */
package com.baidu.fengchao.stargate.common.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.baidu.fengchao.ether.impl.ConfCenterClientFactory;
import com.baidu.fengchao.ether.impl.ConfCenterClientImpl;
import com.baidu.fengchao.stargate.ZkServer;
import com.baidu.fengchao.stargate.assembly.model.StarBinding;
import com.baidu.fengchao.stargate.cluster.router.id.IdRouter;
import com.baidu.fengchao.stargate.common.Requestor;
import com.baidu.fengchao.stargate.common.URI;
import com.baidu.fengchao.stargate.common.ext.ExtensionLocator;
import com.baidu.fengchao.stargate.common.utils.ConfigUtils;
import com.baidu.fengchao.stargate.remoting.core.RpcRequest;
import com.github.zookee.core.ZkClient;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.apache.zookeeper.ZooDefs.Ids;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.beans.PropertyValues;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.core.io.ClassPathResource;

/**
 * The same settings served by the local SysConfig (files in a temp dir on the context class path)
 * and by ConfCenterSysConfig (the same files in an in-JVM ZooKeeper, read through the ether client).
 */
public class SysConfigTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Both sources get this same text, so every getter result can be compared. bad=x is a
     * non-numeric value for the fallback and NumberFormatException cases, and upper=TRUE is an
     * uppercase boolean. l=9000000000 is above the int maximum 2147483647, so it needs getLong.
     * The sc.* keys feed the XML placeholders in the confcenter case.
     */
    static final String PROPS = "s=text\ni=42\nl=9000000000\nt=true\nf=false\nupper=TRUE\nbad=x\n"
            + "stargate.telnet.port=7001\nsc.iface=com.example.Confed\nsc.version=3.0.0\nsc.weight=9\n";
    /**
     * Holds each key that prop touched, with its value before the first change in the current
     * test; null means the property was unset.
     */
    static final Map<String, String> saved = new HashMap<String, String>();
    static ZkServer zk;
    static ClassLoader oldLoader;
    static SysConfig local;
    static SysConfig center;

    @BeforeClass
    public static void setUp() throws Exception {
        zk = new ZkServer().start(0);
        // The prefix, appname and type segments of this path match the confcenter.properties
        // written below, so the center SysConfig reads these nodes.
        String base = "/ether/profile/scapp/1.0.0/base/";
        ZkClient client = new ZkClient.Builder(zk.address()).connectionTimeout(5000).sessionTimeout(10000).build();
        client.createPersistentWithParents(base + "stargate.properties", PROPS, Ids.OPEN_ACL_UNSAFE);
        client.createPersistentWithParents(base + "folder_sctags/tagA", "1001\n1002\n", Ids.OPEN_ACL_UNSAFE);
        // tagB ends in CRLF while the expected map holds plain 1003, so both sources must drop the
        // carriage return.
        client.createPersistentWithParents(base + "folder_sctags/tagB", "1003\r\n", Ids.OPEN_ACL_UNSAFE);
        // This client only seeds the data; the SysConfig connects through its own ether client.
        client.close();
        write("stargate.properties", PROPS);
        write("other.properties", "s=other\n");
        write("folder_sctags/tagA", "1001\n1002\n");
        write("folder_sctags/tagB", "1003\r\n");
        // This file goes into the temp dir that becomes the class path, which points the ether
        // client at the test server. Backslashes become slashes because a properties file treats a
        // backslash as an escape.
        write("confcenter.properties", "zookeeper.servers=" + zk.address() + "\nconnect.timeout=5000\n"
                + "session.timeout=10000\nprefix=ether\nappname=scapp\ninstance=i1\ntype=base\nl3cache.dir="
                + new File(tmp.getRoot(), "l3").getPath().replace('\\', '/') + "\n");
        oldLoader = Thread.currentThread().getContextClassLoader();
        // The old loader is the parent, so the test class path's own resources stay visible and
        // the temp files are added on top.
        Thread.currentThread().setContextClassLoader(
                new URLClassLoader(new URL[] {tmp.getRoot().toURI().toURL()}, oldLoader));
        // Both instances are created only after the loader swap, so the temp files are on the
        // class path they see.
        local = new LocalSysConfig();
        // ConfCenterSysConfig builds its ether client from confcenter.properties when its class loads
        center = ExtensionLocator.getInstance(SysConfig.class).getExtension("confcenter");
    }

    @AfterClass
    public static void tearDown() {
        Thread.currentThread().setContextClassLoader(oldLoader);
        ((ConfCenterClientImpl) ConfCenterClientFactory.getConfCenterClient("confcenter.properties")).close();
        zk.stop();
    }

    @After
    public void restoreProperties() {
        // A null earlier value means the key was unset, so it is cleared; System.setProperty
        // rejects a null value.
        for (Map.Entry<String, String> e : saved.entrySet()) {
            if (e.getValue() == null) {
                System.clearProperty(e.getKey());
            } else {
                System.setProperty(e.getKey(), e.getValue());
            }
        }
        saved.clear();
    }

    @Test
    public void xmlPlaceholdersResolveThroughTheChosenSysConfig() {
        // local (the default): a system property wins over stargate.properties
        prop("sc.iface", "com.example.Local");
        prop("sc.version", "2.0.0");
        prop("sc.weight", "5");
        // The bean id is the interface, then the version, then the group normal, so the id alone
        // shows which values were used.
        assertService("com.example.Local.2.0.0.normal", "2.0.0", 5);
        // With confcenter chosen, the expected 3.0.0 and weight 9 come from the ZooKeeper copy of
        // PROPS, even though the sc.* system properties are still set.
        prop(ConfigUtils.SYS_CONFIG_KEY, "confcenter");
        assertService("com.example.Confed.3.0.0.normal", "3.0.0", 9);
    }

    @Test
    public void gettersBehaveAlikeInBothSysConfigs() {
        for (SysConfig c : Arrays.asList(local, center)) {
            assertEquals("text", c.getString("s"));
            assertNull(c.getString("none"));
            assertEquals("d", c.getString("none", "d"));
            assertEquals(42, c.getInt("i"));
            assertEquals(7, c.getInt("none", 7));
            // A value that does not parse gives the default rather than an exception when a
            // default is passed.
            assertEquals(7, c.getInt("bad", 7));
            assertEquals(9000000000L, c.getLong("l"));
            assertEquals(5L, c.getLong("none", 5L));
            assertTrue(c.getBoolean("t"));
            assertFalse(c.getBoolean("f", true));
            assertFalse("only lowercase is read", c.getBoolean("upper"));
            // TRUE is neither of the lowercase words, so the passed default is returned instead.
            assertTrue(c.getBoolean("upper", true));
            assertTrue(c.getBoolean("none", true));
            // Without a default, a missing key must throw; only RuntimeException is required here,
            // not a specific type.
            try {
                c.getInt("none");
                fail("a missing key has no int");
            } catch (RuntimeException expected) {
            }
            try {
                c.getLong("bad");
                fail();
            } catch (NumberFormatException expected) {
            }
        }
    }

    @Test
    public void localReadsSystemPropertyFirstAndTheFileNamedByProperty() {
        assertEquals("7001", local.getString("stargate.telnet.port"));
        prop("stargate.telnet.port", "7002");
        assertEquals("7002", local.getString("stargate.telnet.port"));
        // SYS_CONFIG_KEY is unset in this test, so ConfigUtils hands back the local implementation
        // and sees the same override.
        assertEquals("7002", ConfigUtils.getSysConfig().getString("stargate.telnet.port", null));
        prop("stargate.properties.file", "other.properties");
        // A new instance is built after the property is set. other.properties holds s=other, so
        // the result shows which file was read.
        assertEquals("other", new LocalSysConfig().getString("s"));
    }

    @Test
    public void folderMapsServeIdRouterInBothSysConfigs() {
        // Each line of folder_<name>/<tag> is an id that maps to the tag file's name. tagA lists
        // 1001 and 1002, so both map to tagA.
        Map<String, String> expected = new HashMap<String, String>();
        expected.put("1001", "tagA");
        expected.put("1002", "tagA");
        expected.put("1003", "tagB");
        assertEquals(expected, local.getFolderMap("sctags"));
        assertEquals(expected, center.getFolderMap("sctags"));
        // A folder with no files gives an empty map, not null or an exception.
        assertTrue(local.getFolderMap("sc-missing").isEmpty());

        // Index 0 carries tag tagA and index 1 carries tagB, which the subList checks below rely
        // on.
        List<Requestor<Object>> all = new ArrayList<Requestor<Object>>();
        all.add(requestor("tagA"));
        all.add(requestor("tagB"));
        IdRouter router = new IdRouter(URI.valueOf("id://127.0.0.1:0/router"));
        for (String build : new String[] {"local", "confcenter"}) {
            // rule.loc names the folder and rule.build picks which SysConfig reads it, so the same
            // checks run once per source.
            URI client = URI.valueOf("star://127.0.0.1:1/x?router.id.rule.loc=sctags&router.id.rule.build=" + build);
            // Id 1003 maps to tagB, so only the requestor at index 1 is kept.
            assertEquals(all.subList(1, 2), router.route(all, client, call(client, "1003")));
            assertEquals(all.subList(0, 1), router.route(all, client, call(client, "1001")));
            assertEquals("an id without a rule keeps all", all, router.route(all, client, call(client, "5")));
        }
    }

    @Test
    public void localReadsRuleFolderInsideAJar() throws Exception {
        File jar = tmp.newFile("rules.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry("folder_scjar/"));
            out.putNextEntry(new JarEntry("folder_scjar/tagC"));
            out.write("2001\n".getBytes("UTF-8"));
        }
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // The jar sits on a loader above the shared one; the finally block restores the shared
        // loader for later tests.
        Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] {jar.toURI().toURL()}, loader));
        try {
            assertEquals(Collections.singletonMap("2001", "tagC"), new LocalSysConfig().getFolderMap("scjar"));
        } finally {
            Thread.currentThread().setContextClassLoader(loader);
        }
    }

    /**
     * Reads the XML anew on each call so placeholders resolve against the SysConfig chosen at that
     * moment. Only bean definitions are read and no bean is built; the binding value is expected
     * to already be a StarBinding.
     */
    private static void assertService(String id, String version, int weight) {
        DefaultListableBeanFactory factory = new DefaultListableBeanFactory();
        new XmlBeanDefinitionReader(factory).loadBeanDefinitions(new ClassPathResource("sysconfig/service.xml"));
        PropertyValues values = factory.getBeanDefinition(id).getPropertyValues();
        assertEquals(version, values.getPropertyValue("version").getValue());
        assertEquals("normal", values.getPropertyValue("group").getValue());
        assertEquals(weight, ((StarBinding) values.getPropertyValue("binding").getValue()).getWeight());
    }

    private static RpcRequest call(URI uri, String id) {
        // A get(String) call whose only argument is the id the router looks up.
        return new RpcRequest(uri, "get", new Class<?>[] {String.class}, new Object[] {id});
    }

    @SuppressWarnings("unchecked")
    private static Requestor<Object> requestor(String tag) {
        final URI uri = URI.valueOf("star://127.0.0.1:2/x?router.cluster.tag=" + tag);
        return (Requestor<Object>) Proxy.newProxyInstance(SysConfigTest.class.getClassLoader(),
                new Class<?>[] {Requestor.class}, (proxy, method, args) -> "getUri".equals(method.getName()) ? uri
                        : "equals".equals(method.getName()) ? (Object) (proxy == args[0]) : null);
    }

    private static void prop(String key, String value) {
        // Only the first value per key is saved, so several changes in one test still restore the
        // value from before the test.
        if (!saved.containsKey(key)) {
            saved.put(key, System.getProperty(key));
        }
        System.setProperty(key, value);
    }

    private static void write(String name, String text) throws Exception {
        File file = new File(tmp.getRoot(), name);
        // Creates folder_sctags and similar parent directories before writing.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }
}
