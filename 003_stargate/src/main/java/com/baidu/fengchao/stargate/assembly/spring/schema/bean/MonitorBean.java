/*
 * Chooses between the real monitor log consumer and the no-op one from the available flag. It
 * creates the chosen singleton after property injection and stops the same one on destroy, so both
 * methods must see the same flag value.
 */
package com.baidu.fengchao.stargate.assembly.spring.schema.bean;

import com.baidu.fengchao.stargate.common.utils.LocalCacheUtils;
import com.baidu.fengchao.stargate.monitoragent.client.MonitorLogConsumer;
import com.baidu.fengchao.stargate.monitoragent.client.MonitorLogDumbConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class MonitorBean implements InitializingBean, DisposableBean {

    private static final Logger LOG = LoggerFactory.getLogger(MonitorBean.class);

    private String available;

    @Override
    public void destroy() throws Exception {
        LOG.info("MonitorBean destroy");
        // Boolean.valueOf is true only for "true" in any letter case; null, a misspelling or any
        // other text selects the no-op consumer.
        if (Boolean.valueOf(available)) {
            MonitorLogConsumer.getInstance().stop();
        }
        else {
            MonitorLogDumbConsumer.getInstance().stop();
        }

    }

    @Override
    public void afterPropertiesSet() throws Exception {
        try {
            if (Boolean.valueOf(available)) {
                MonitorLogConsumer.getInstance();
            }
            else {
                MonitorLogDumbConsumer.getInstance();
            }

        }
        catch (Exception e) {
            // Failures while creating the consumer are only logged, so bean initialization
            // continues without a running consumer.
            LOG.error("Monitor-available标签配置错误", e);
        }
    }

    public void setAvailable(String available) {
        this.available = available;
        // The raw string, not the parsed boolean, is also stored under the "monitorAvailable" key.
        LocalCacheUtils.set("monitorAvailable", available);
    }

}
