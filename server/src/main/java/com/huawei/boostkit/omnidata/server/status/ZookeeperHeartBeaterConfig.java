/*
 * Holds the settings for the status heartbeat. These include how to reach the ZooKeeper quorum,
 * the namespace and znode name for the status, and the session, connection and retry timings. They
 * also set how often the status is updated, a threshold, optional Kerberos settings and the fields
 * used in alarm log entries. Each setter binds one property key through @Config. A key that is not
 * configured keeps the initial value shown here, and a boolean without one is false.
 */
package com.huawei.boostkit.omnidata.server.status;

import io.airlift.configuration.Config;

/**
 * Settings of the ZooKeeper status heartbeat and of its alarm log entries.
 */
public class ZookeeperHeartBeaterConfig {
    private boolean zookeeperHeartbeatEnabled;

    /**
     * A ZooKeeper connect string of comma-separated host:port pairs; the default points at one
     * local server on the usual client port, 2181.
     */
    private String zookeeperQuorumServer = "localhost:2181";

    /**
     * Written without a leading slash, unlike the slash-prefixed discovery.base.path in
     * DiscoveryServiceConfig.
     */
    private String zookeeperNamespace = "omnidata";

    private String zookeeperStatusNode = "status";

    /**
     * 60000 ms, that is 60 s; a ZooKeeper server keeps a requested session timeout inside its own
     * minimum and maximum, so the timeout in effect can differ.
     */
    private int zookeeperSessionTimeoutMs = 60000;

    /**
     * 15000 ms, or 15 s, to establish a connection, a quarter of the default session timeout.
     */
    private int zookeeperConnectionTimeoutMs = 15000;

    /**
     * 1000 ms between retries, the same interval ServiceDiscovery fixes in its constant, but
     * configurable here.
     */
    private int zookeeperRetryIntervalMs = 1000;

    /**
     * Counted in seconds, unlike the millisecond fields above; the default means an update every 3
     * s.
     */
    private int omnidataStatusUpdateIntervalSec = 3;

    /**
     * Defaults to 1000; Status carries a field of the same name.
     */
    private int pushdownThreshold = 1000;

    /**
     * Kerberos for the ZooKeeper connection is off unless zookeeper.krb5.enabled is true; the two
     * file settings that follow belong with it.
     */
    private boolean zookeeperKrb5Enabled;

    private String krb5LoginConf = "";

    private String krb5Conf = "";

    private String omnidataAlarmCloudEyeName = "OmniDataZooKeeperConnection";

    /**
     * Free text with the default "major"; this class does not check it against any fixed set of
     * levels.
     */
    private String omnidataAlarmCloudEyeLevel = "major";

    private String omnidataAlarmCloudEyeScope = "omnidata";

    private String omnidataAlarmCloudEyeClearType = "ADAC";

    private String omnidataAlarmCloudEyeReceive = "";

    public boolean isZookeeperHeartbeatEnabled() {
        return zookeeperHeartbeatEnabled;
    }

    @Config("zookeeper.heartbeat.enabled")
    public void setZookeeperHeartbeatEnabled(boolean zookeeperHeartbeatEnabled) {
        this.zookeeperHeartbeatEnabled = zookeeperHeartbeatEnabled;
    }

    public String getZookeeperQuorumServer() {
        return zookeeperQuorumServer;
    }

    @Config("zookeeper.quorum.server")
    public void setZookeeperQuorumServer(String zookeeperQuorumServer) {
        this.zookeeperQuorumServer = zookeeperQuorumServer;
    }

    public String getZookeeperNamespace() {
        return zookeeperNamespace;
    }

    @Config("zookeeper.namespace")
    public void setZookeeperNamespace(String zookeeperNamespace) {
        this.zookeeperNamespace = zookeeperNamespace;
    }

    public String getZookeeperStatusNode() {
        return zookeeperStatusNode;
    }

    @Config("zookeeper.status.node")
    public void setZookeeperStatusNode(String zookeeperStatusNode) {
        this.zookeeperStatusNode = zookeeperStatusNode;
    }

    public int getZookeeperSessionTimeoutMs() {
        return zookeeperSessionTimeoutMs;
    }

    @Config("zookeeper.session.timeout.ms")
    public void setZookeeperSessionTimeoutMs(int zookeeperSessionTimeoutMs) {
        this.zookeeperSessionTimeoutMs = zookeeperSessionTimeoutMs;
    }

    public int getZookeeperConnectionTimeoutMs() {
        return zookeeperConnectionTimeoutMs;
    }

    @Config("zookeeper.connection.timeout.ms")
    public void setZookeeperConnectionTimeoutMs(int zookeeperConnectionTimeoutMs) {
        this.zookeeperConnectionTimeoutMs = zookeeperConnectionTimeoutMs;
    }

    public int getZookeeperRetryIntervalMs() {
        return zookeeperRetryIntervalMs;
    }

    @Config("zookeeper.retry.interval.ms")
    public void setZookeeperRetryIntervalMs(int zookeeperRetryIntervalMs) {
        this.zookeeperRetryIntervalMs = zookeeperRetryIntervalMs;
    }

    public int getOmnidataStatusUpdateIntervalSec() {
        return omnidataStatusUpdateIntervalSec;
    }

    /**
     * The key has no unit suffix, unlike the ".ms" keys; its value is read as seconds.
     */
    @Config("omnidata.status.update.interval")
    public void setOmnidataStatusUpdateIntervalSec(int omnidataStatusUpdateIntervalSec) {
        this.omnidataStatusUpdateIntervalSec = omnidataStatusUpdateIntervalSec;
    }

    public int getPushdownThreshold() {
        return pushdownThreshold;
    }

    /**
     * Bound under the omnidata.* prefix even though this class is otherwise zookeeper.* settings.
     */
    @Config("omnidata.pushdown.threshold")
    public void setPushdownThreshold(int pushdownThreshold) {
        this.pushdownThreshold = pushdownThreshold;
    }

    public boolean isZookeeperKrb5Enabled() {
        return zookeeperKrb5Enabled;
    }

    @Config("zookeeper.krb5.enabled")
    public void setZookeeperKrb5Enabled(boolean zookeeperKrb5Enabled) {
        this.zookeeperKrb5Enabled = zookeeperKrb5Enabled;
    }

    public String getKrb5LoginConf() {
        return krb5LoginConf;
    }

    @Config("zookeeper.krb5.login.conf")
    public void setKrb5LoginConf(String krb5LoginConf) {
        this.krb5LoginConf = krb5LoginConf;
    }

    public String getKrb5Conf() {
        return krb5Conf;
    }

    @Config("zookeeper.krb5.conf")
    public void setKrb5Conf(String krb5Conf) {
        this.krb5Conf = krb5Conf;
    }

    public String getOmnidataAlarmCloudEyeName() {
        return omnidataAlarmCloudEyeName;
    }

    @Config("omnidata.alarm.name")
    public void setOmnidataAlarmCloudEyeName(String omnidataAlarmCloudEyeName) {
        this.omnidataAlarmCloudEyeName = omnidataAlarmCloudEyeName;
    }

    public String getOmnidataAlarmCloudEyeLevel() {
        return omnidataAlarmCloudEyeLevel;
    }

    @Config("omnidata.alarm.level")
    public void setOmnidataAlarmCloudEyeLevel(String omnidataAlarmCloudEyeLevel) {
        this.omnidataAlarmCloudEyeLevel = omnidataAlarmCloudEyeLevel;
    }

    /**
     * Comma-separated.
     */
    public String getOmnidataAlarmCloudEyeScope() {
        return omnidataAlarmCloudEyeScope;
    }

    @Config("omnidata.alarm.scope")
    public void setOmnidataAlarmCloudEyeScope(String omnidataAlarmCloudEyeScope) {
        this.omnidataAlarmCloudEyeScope = omnidataAlarmCloudEyeScope;
    }

    public String getOmnidataAlarmCloudEyeClearType() {
        return omnidataAlarmCloudEyeClearType;
    }

    @Config("omnidata.alarm.clear.type")
    public void setOmnidataAlarmCloudEyeClearType(String omnidataAlarmCloudEyeClearType) {
        this.omnidataAlarmCloudEyeClearType = omnidataAlarmCloudEyeClearType;
    }

    public String getOmnidataAlarmCloudEyeReceive() {
        return omnidataAlarmCloudEyeReceive;
    }

    @Config("omnidata.alarm.receive")
    public void setOmnidataAlarmCloudEyeReceive(String omnidataAlarmCloudEyeReceive) {
        this.omnidataAlarmCloudEyeReceive = omnidataAlarmCloudEyeReceive;
    }
}
