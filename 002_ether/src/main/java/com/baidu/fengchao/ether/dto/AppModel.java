/*
 * Describes one app in a client's chain by name, instance and type; instance and type start as
 * "default" and "base", the same values as EtherConstants.PARENT_INSTANCE and BASE_TYPE.
 */
package com.baidu.fengchao.ether.dto;

public class AppModel {
    private String appName;
    private String instance = "default";
    private String type = "base";

    public AppModel() {
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppName() {
        return appName;
    }

    public void setInstance(String instance) {
        // Null or empty input is ignored, so the previous value, at first the default, is kept.
        if (instance == null || instance.isEmpty()) return;
        this.instance = instance;
    }

    public String getInstance() {
        return instance;
    }


    public void setType(String type) {
        if (type == null || type.isEmpty()) return;
        this.type = type;
    }

    public String getType() {
        return type;
    }

}
