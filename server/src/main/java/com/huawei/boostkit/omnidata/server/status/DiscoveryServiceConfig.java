/*
 * Holds the settings that ServiceDiscovery reads once, when it is constructed: an on/off switch,
 * the ZooKeeper connect string, the base znode path and the service name. Each setter is bound to
 * its property key through @Config, and a key that is not set keeps the field's initial value.
 */
package com.huawei.boostkit.omnidata.server.status;

import io.airlift.configuration.Config;

/**
 * Settings of the service registration in ZooKeeper.
 */
public class DiscoveryServiceConfig {
    /**
     * No initializer, so this is false unless discovery.service.enabled is set to true.
     */
    private boolean discoveryServiceEnabled;

    /**
     * A ZooKeeper connect string of comma-separated host:port entries, given unchanged to the
     * Curator client.
     */
    private String discoveryQuorumServer = "localhost:2181";

    /**
     * The parent znode under which Curator service discovery keeps its registered instances,
     * grouped by service name.
     */
    private String discoveryBasePath = "/omnidata/services";

    private String discoveryServiceName = "omnidata";

    public boolean isDiscoveryServiceEnabled() {
        return discoveryServiceEnabled;
    }

    @Config("discovery.service.enabled")
    public void setDiscoveryServiceEnabled(boolean discoveryServiceEnabled) {
        this.discoveryServiceEnabled = discoveryServiceEnabled;
    }

    public String getDiscoveryQuorumServer() {
        return discoveryQuorumServer;
    }

    @Config("discovery.quorum.server")
    public void setDiscoveryQuorumServer(String discoveryQuorumServer) {
        this.discoveryQuorumServer = discoveryQuorumServer;
    }

    public String getDiscoveryBasePath() {
        return discoveryBasePath;
    }

    @Config("discovery.base.path")
    public void setDiscoveryBasePath(String discoveryBasePath) {
        this.discoveryBasePath = discoveryBasePath;
    }

    public String getDiscoveryServiceName() {
        return discoveryServiceName;
    }

    @Config("discovery.service.name")
    public void setDiscoveryServiceName(String discoveryServiceName) {
        this.discoveryServiceName = discoveryServiceName;
    }
}
