/*
 * Tests the stargate Spring XML namespace by loading bean definitions and checking where each
 * attribute ends up. Registry attributes land in LocalCacheUtils and are read back through
 * RegistryUtil.getAddress, and global service and reference settings land on the
 * ServiceGlobalConfig and ReferenceGlobalConfig singletons. Service and reference elements become
 * bean definitions that carry the rest in their property values and nested binding. Parsing writes
 * into process-wide cache entries and singleton fields, so save snapshots them before each test
 * and restore writes them back after it. assertProperties compares a "name=value,..." list with
 * either a bean's properties or a definition's MutablePropertyValues.
 */
package com.baidu.fengchao.stargate.assembly.spring.schema.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.baidu.fengchao.stargate.assembly.AssemblyConstants;
import com.baidu.fengchao.stargate.assembly.spring.schema.bean.EndPointStarterBean;
import com.baidu.fengchao.stargate.assembly.spring.schema.bean.ReferenceBean;
import com.baidu.fengchao.stargate.assembly.spring.schema.bean.ReferenceGlobalConfig;
import com.baidu.fengchao.stargate.assembly.spring.schema.bean.ServiceBean;
import com.baidu.fengchao.stargate.assembly.spring.schema.bean.ServiceGlobalConfig;
import com.baidu.fengchao.stargate.assembly.utils.RegistryUtil;
import com.baidu.fengchao.stargate.common.URI;
import com.baidu.fengchao.stargate.common.utils.LocalCacheUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.factory.BeanDefinitionStoreException;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.ClassPathResource;

/**
 * Every element and attribute of the stargate namespace, read with schema validation.
 */
public class StargateNamespaceHandlerTest {

    /**
     * The LocalCacheUtils keys that the registry and port attributes write into; save and restore
     * snapshot each one.
     */
    private static final String[] CACHE_KEYS = { AssemblyConstants.KEY_REGISTRY_ADDRESS,
            AssemblyConstants.KEY_REGISTRY_PATH, AssemblyConstants.KEY_REGISTRY_BACKUP,
            AssemblyConstants.KEY_REGISTRY_CONNECTION_TIMEOUT, AssemblyConstants.KEY_REGISTRY_SESSION_TIMEOUT,
            AssemblyConstants.KEY_REGISTRY_USERNAME, AssemblyConstants.KEY_REGISTRY_PASSWORD,
            AssemblyConstants.KEY_PROTOCOL_PORT_DIRECT, AssemblyConstants.KEY_PROTOCOL_PORT_MIN,
            AssemblyConstants.KEY_PROTOCOL_PORT_MAX };

    /**
     * Opening beans root that binds the stargate namespace to prefix s and gives its schema
     * location, so inline documents are checked against stargate.xsd; tests append a body and
     * close it with "</beans>".
     */
    private static final String HEAD = "<beans xmlns='http://www.springframework.org/schema/beans' "
            + "xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' "
            + "xmlns:s='http://www.fengchao.com/schema/stargate' xsi:schemaLocation='"
            + "http://www.springframework.org/schema/beans http://www.springframework.org/schema/beans/spring-beans.xsd "
            + "http://www.fengchao.com/schema/stargate http://www.fengchao.com/schema/stargate/stargate.xsd'>";

    // the parsers write into these process-wide objects: they get their values back after the test
    private final Map<String, String> cache = new HashMap<String, String>();
    /**
     * Each instance field of both singletons, mapped to its value before the test; keying by Field
     * lets restore pick the target instance from the declaring class.
     */
    private final Map<Field, Object> globals = new HashMap<Field, Object>();

    @Before
    public void save() throws Exception {
        for (String key : CACHE_KEYS) {
            // Records the current value of every listed key, even one with no value yet, so
            // restore sets each listed key back.
            cache.put(key, LocalCacheUtils.get(key));
        }
        for (Object global : new Object[] { ServiceGlobalConfig.getInstance(), ReferenceGlobalConfig.getInstance() }) {
            for (Field field : global.getClass().getDeclaredFields()) {
                // Static fields are skipped; only per-instance state is saved and restored.
                if (!Modifier.isStatic(field.getModifiers())) {
                    // Needed so non-public fields can be read here and written again in restore.
                    field.setAccessible(true);
                    globals.put(field, field.get(global));
                }
            }
        }
    }

    @After
    public void restore() throws Exception {
        for (Map.Entry<String, String> entry : cache.entrySet()) {
            LocalCacheUtils.set(entry.getKey(), entry.getValue());
        }
        for (Map.Entry<Field, Object> entry : globals.entrySet()) {
            Field field = entry.getKey();
            // Every saved field came from getDeclaredFields of one singleton's class, so its
            // declaring class tells which of the two instances gets the value back.
            field.set(field.getDeclaringClass() == ServiceGlobalConfig.class ? ServiceGlobalConfig.getInstance()
                    : ReferenceGlobalConfig.getInstance(), entry.getValue());
        }
    }

    @Test
    public void eachAttributeReachesTheObjectItsParserWritesTo() {
        DefaultListableBeanFactory factory = new DefaultListableBeanFactory();
        XmlBeanDefinitionReader reader = new XmlBeanDefinitionReader(factory);
        // Forces XSD validation, so the file must satisfy the schema as well as parse.
        reader.setValidationMode(XmlBeanDefinitionReader.VALIDATION_XSD);
        reader.loadBeanDefinitions(new ClassPathResource("assembly/all-elements.xml"));

        // The registry element's attributes come back as one URI, with backup and the two timeouts
        // as its parameters, e.g. backup "localhost:2182,localhost:2183".
        URI registry = RegistryUtil.getAddress();
        assertEquals("localhost:2181", registry.getAddress());
        assertEquals("sg", registry.getPath());
        assertEquals("localhost:2182,localhost:2183", registry.getParameter("backup"));
        assertEquals("1500", registry.getParameter("connect.timeout"));
        assertEquals("2500", registry.getParameter("session.timeout"));
        assertEquals("u", registry.getUsername());
        assertEquals("pw", registry.getPassword());

        // The service global element registers an EndPointStarterBean under this fixed id, while
        // its own attributes go onto the ServiceGlobalConfig singleton rather than into that
        // definition.
        assertEquals(EndPointStarterBean.class.getName(),
                factory.getBeanDefinition("stargate.serviceGlobalConfig.bean.id").getBeanClassName());
        assertProperties(ServiceGlobalConfig.getInstance(), "executes=11,weight=12,filter=sf,executorPoolSize=13,"
                + "executorMaxMemorySize=14,executorChannelMaxMemorySize=15,executorKeepAliveTime=16,"
                + "routerClusterTag=sct");
        // The port attributes are stored in LocalCacheUtils, not on the singleton.
        assertEquals("17001", LocalCacheUtils.get(AssemblyConstants.KEY_PROTOCOL_PORT_DIRECT));
        assertEquals("17002", LocalCacheUtils.get(AssemblyConstants.KEY_PROTOCOL_PORT_MIN));
        assertEquals("17010", LocalCacheUtils.get(AssemblyConstants.KEY_PROTOCOL_PORT_MAX));

        String iface = "com.baidu.fengchao.stargate.assembly.AssemblyEcho";
        // A service definition is named interface + "." + version + "." + group, here
        // "...AssemblyEcho.2.0.0.g1".
        BeanDefinition service = factory.getBeanDefinition(iface + ".2.0.0.g1");
        assertEquals(ServiceBean.class.getName(), service.getBeanClassName());
        assertProperties(service.getPropertyValues(), "interfaceName=" + iface + ",version=2.0.0,group=g1,"
                + "targetBeanName=echo");
        // binding is an object in the definition's property values, so assertProperties reads it
        // through a BeanWrapperImpl.
        assertProperties(service.getPropertyValues().get("binding"), "executes=21,weight=22,filter=bf,"
                + "executorPoolSize=23,executorMaxMemorySize=24,executorChannelMaxMemorySize=25,"
                + "executorKeepAliveTime=26,port=17011,portMin=17012,portMax=17020,routerClusterTag=bct");

        // The reference global element's attributes all go onto the ReferenceGlobalConfig
        // singleton.
        assertProperties(ReferenceGlobalConfig.getInstance(), "filter=rf,concurrentTimeout=31,callTimeout=32,"
                + "connections=33,loadBalance=rlb,cluster=rc,retryTimes=34,retryPeriod=35,"
                + "directURL=star://localhost:1,port=17021,portMin=17022,portMax=17030,clusterAvailableCheck=rcac,"
                + "router=rr,routerPriority=36,routerIdRuleLoc=rloc,routerIdRuleBuild=rbuild,rourerIdSrcAccess=racc,"
                + "routerIdSrcIndex=ridx,executorPoolSize=37,executorMaxMemorySize=38,"
                + "executorChannelMaxMemorySize=39,executorKeepAliveTime=40,statusExpireTime=41,failedCheck=42");

        BeanDefinition reference = factory.getBeanDefinition("ref");
        assertEquals(ReferenceBean.class.getName(), reference.getBeanClassName());
        // The reference definition is lazy-init; this test only inspects definitions and never
        // calls getBean.
        assertTrue(reference.isLazyInit());
        assertProperties(reference.getPropertyValues(), "interfaceName=" + iface + ",version=3.0.0,group=g2,"
                + "asyncInterface=a.AsyncEcho");
        assertProperties(reference.getPropertyValues().get("binding"), "concurrentTimeout=51,callTimeout=52,"
                + "connections=53,loadBalance=blb,cluster=bc,retryTimes=54,retryPeriod=55,"
                + "directURL=star://localhost:2,clusterAvailableCheck=bcac,router=br,routerPriority=56,"
                + "routerIdRuleLoc=bloc,routerIdRuleBuild=bbuild,rourerIdSrcAccess=bacc,routerIdSrcIndex=bidx,"
                + "statusExpireTime=57,failedCheck=58");
    }

    @Test
    public void serviceIdTakesTheDefaultVersionAndGroupWhenTheyAreMissingOrEmpty() {
        DefaultListableBeanFactory factory = new DefaultListableBeanFactory();
        // No validation mode is set here; the reader's default detects the XSD from the
        // schemaLocation in HEAD.
        new XmlBeanDefinitionReader(factory).loadBeanDefinitions(new ByteArrayResource((HEAD
                + "<s:service interface='a.B' ref='b'><s:binding.star/></s:service>"
                + "<s:service interface='a.C' version='' group='' ref='c'><s:binding.star/></s:service></beans>")
                .getBytes(StandardCharsets.UTF_8)));
        // A missing and an empty version or group both give 1.0.0 and normal, and the names come
        // back in registration order.
        assertEquals(Arrays.asList("a.B.1.0.0.normal", "a.C.1.0.0.normal"),
                Arrays.asList(factory.getBeanDefinitionNames()));
    }

    @Test
    public void schemaRejectsUnknownAttributesAndMissingBindings() {
        // Each body must break the schema: an unknown attribute on binding.star, a service with no
        // binding, and a registry with only an address.
        String[] bodies = { "<s:reference interface='a.B'><s:binding.star colour='red'/></s:reference>",
                "<s:service interface='a.B' ref='b'/>", "<s:registry address='localhost:2181'/>" };
        for (String body : bodies) {
            try {
                new XmlBeanDefinitionReader(new DefaultListableBeanFactory()).loadBeanDefinitions(
                        new ByteArrayResource((HEAD + body + "</beans>").getBytes(StandardCharsets.UTF_8)));
                // Reached only when loading succeeded; only BeanDefinitionStoreException is
                // caught, so this AssertionError fails the test and names the body.
                fail("accepted " + body);
            } catch (BeanDefinitionStoreException expected) {
            }
        }
    }

    /** checks "name=value,..." against the bean's properties (or a bean definition's values) */
    private static void assertProperties(Object bean, String expected) {
        // Splitting on commas means an expected value cannot contain a comma; the limit of 2 keeps
        // any later "=" inside the value.
        for (String pair : expected.split(",")) {
            String[] nameValue = pair.split("=", 2);
            Object actual = bean instanceof MutablePropertyValues ? ((MutablePropertyValues) bean).get(nameValue[0])
                    : new BeanWrapperImpl(bean).getPropertyValue(nameValue[0]);
            // String.valueOf makes numbers compare as text, e.g. 11 against "11", and a missing
            // value as "null"; the property name is the failure message.
            assertEquals(nameValue[0], nameValue[1], String.valueOf(actual));
        }
    }
}
