/*
 * Spring bean-factory post-processor that fills ${...} placeholders from files held in the
 * configuration center. It gets the client for the confcenter resource from
 * ConfCenterClientFactory and reads every file named in props. Each file is parsed as XML or as
 * properties text, and every key is stored twice: once as "entryKey:key" and once bare. The merged
 * Properties then go to Spring's processProperties.
 */
package com.baidu.fengchao.ether.impl;

import com.baidu.fengchao.ether.api.IConfCenterClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanInitializationException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;

/**
 * <b>通过xml配置成的用于property占位符替换的类</b>
 * 格式为：<br/>
 * &lt;bean class="com.baidu.fengchao.ether.impl.ConfcenterBasedPropertyPlaceholderConfigurer"&gt;
 * &lt;property name="confcenter" value="config.properties"&gt;&lt;/property&gt;
 * &lt;property name="props"&gt;<br/>
 * &lt;map&gt;<br/>
 * &lt;entry key="prop1" value="prop2"&gt;&lt;/entry&gt;<br/>
 * &lt;entry key="文件key" value="配置中心文件名"&gt;&lt;/entry&gt;<br/>
 * ...<br/>
 * &lt;/map&gt;<br/>
 * &lt;/property&gt;<br/>
 * &lt;property name="xmlFileExtension" value=".xml"&gt;&lt;/property&gt;<br/>
 * &lt;/bean&gt;<br/>
 * 在conf配置文件中需要配置zookeeper的连接串,zookeeper.servers=xxx,appname=xxx,instance=xxx,type=xxx,prefix=<b>xxx</b>
 * 相当于文件的目录，如/rankingsrv/online/base/<b>prefix</b>
 * <br/><p/>
 * &lt;property name="props"&gt;<br/>
 * &lt;map&gt;<br/>
 * &lt;entry key="config1" value="config1.properties"&gt;&lt;/entry&gt;<br/>
 * &lt;entry key="config2" value="config2.xml"&gt;&lt;/entry&gt;<br/>
 * ...<br/>
 * &lt;/map&gt;<br/>
 * &lt;/property&gt;<br/>
 * 配置时可以给文件配置key，在xml配置文件中使用${key:prop1}这种格式，如果与配置文件中的文件key配置相同将取配置文件中的数据
 */
public class ConfcenterBasedPropertyPlaceholderConfigurer extends
        PropertyPlaceholderConfigurer {
    private IConfCenterClient confCenterClient;
    private String confcenter;

    /**
     * Maps a placeholder prefix to a configuration-center file name; the ending of the file name
     * picks the parser.
     */
    private Map<String, String> props;

    private static final String XML_FILE_ENTENSION = ".xml";

    /**
     * Suffix that sends a file to loadFromXML; any other name is read as a properties file.
     */
    private String xml = XML_FILE_ENTENSION;

    public void setXmlFileExtension(String xml) {
        this.xml = xml;
    }

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory)
            throws BeansException {
        confCenterClient = ConfCenterClientFactory
                .getConfCenterClient(confcenter);

        Properties properties = new Properties();
        for (String prop : props.keySet()) {
            String[] ps = confCenterClient.getConfFileAllForPlaceHolder(props.get(prop));
            // Walks the returned texts from last to first, so lower indexes overwrite higher ones:
            // with ps = {"a=1", "a=2"}, a ends as 1.
            for (int i = ps.length - 1; i >= 0; i--) {
                // Null or whitespace-only texts are skipped instead of parsed.
                if (ps[i] == null || "".equals(ps[i].trim())) continue;
                Properties fileProps = new Properties();
                // The text is encoded, and a properties file read back, as UTF-8 (CHARSET).
                InputStream is = new ByteArrayInputStream(ps[i].getBytes(StandardCharsets.UTF_8));

                try {
                    // The check uses the file name from props, not the content, so an XML document
                    // under a non-matching name is parsed as properties.
                    if (props.get(prop).endsWith(xml)) {
                        fileProps.loadFromXML(is);
                    } else {
                        fileProps.load(new InputStreamReader(is, StandardCharsets.UTF_8));
                    }
                } catch (IOException e) {
                    // A parse error fails the bean factory, as Spring's own configurers do.
                    throw new BeanInitializationException("Could not load properties from " + props.get(prop), e);
                } finally {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                for (Object key : fileProps.keySet()) {
                    // The prefixed form keeps values apart when two entries share a key; the bare
                    // form, added next, is overwritten by whichever entry the loop reaches later.
                    properties.put(prop + ":" + key, fileProps.get(key));
                }
                properties.putAll(fileProps);
            }
        }
        // Replaces placeholders in every bean definition using the merged set.
        processProperties(beanFactory, properties);
    }

    public String getConfcenter() {
        return confcenter;
    }

    public void setConfcenter(String confcenter) {
        this.confcenter = confcenter;
    }

    public Map<String, String> getProps() {
        return props;
    }

    public void setProps(Map<String, String> props) {
        this.props = props;
    }
}
