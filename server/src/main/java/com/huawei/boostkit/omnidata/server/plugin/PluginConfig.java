package com.huawei.boostkit.omnidata.server.plugin;

import io.airlift.configuration.Config;

/**
 * Where plugins are found: one folder of jars per plugin under the plugin directory.
 */
public class PluginConfig {
    private String pluginDir = "plugin";

    public String getPluginDir() {
        return pluginDir;
    }

    @Config("plugin.dir")
    public void setPluginDir(String pluginDir) {
        this.pluginDir = pluginDir;
    }
}
