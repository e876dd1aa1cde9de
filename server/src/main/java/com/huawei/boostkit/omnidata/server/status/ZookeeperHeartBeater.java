/*
 * Publishes this server's liveness and load to ZooKeeper, and raises or clears an alarm when the
 * connection drops or returns. start may set Kerberos system properties, then builds a Curator
 * client. It makes sure a persistent status node exists, adds an ephemeral child named after the
 * local host, and then runs a single-thread task at a fixed rate. When the client is connected,
 * each run writes a JSON Status (host, pushdown threshold, version, running task count, resources)
 * into that child, recreating it if it vanished; when not, the run only logs an alarm transition.
 * stop, also run from a shutdown hook, halts the schedule and closes the client, which ends the
 * session that owns the ephemeral node.
 */
package com.huawei.boostkit.omnidata.server.status;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.huawei.boostkit.omnidata.exception.OmniDataException;
import com.huawei.boostkit.omnidata.server.alarm.AlarmLog;
import com.huawei.boostkit.omnidata.server.alarm.AlarmLogWriter;
import com.huawei.boostkit.omnidata.server.alarm.AlarmEnums.AlarmStatus;
import com.huawei.boostkit.omnidata.server.context.ServerContext;
import com.huawei.boostkit.omnidata.server.task.TaskManager;
import com.huawei.boostkit.omnidata.util.FileUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryForever;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZookeeperHeartBeater {
    private static final Logger LOG = LoggerFactory.getLogger(ZookeeperHeartBeater.class);
    private static final Logger ALARM_LOG = LoggerFactory.getLogger("ZookeeperHeartBeaterAlarmLog");
    private static final String ZK_SEPARATOR = "/";

    private final ObjectMapper objectMapper = new ObjectMapper();
    private final ZookeeperHeartBeaterConfig config;
    private final TaskManager taskManager = TaskManager.getInstance();

    private String znodePath;
    private CuratorFramework curatorClient;
    private ScheduledExecutorService scheduler;
    /**
     * Starts as RESOLVED so that the first tick that finds the client disconnected logs a firing
     * alarm; only reportStatus changes it, and reportStatus runs on the one scheduler thread.
     */
    private AlarmStatus alarmState = AlarmStatus.RESOLVED;

    private final AlarmLog alarm = new AlarmLog();

    public ZookeeperHeartBeater(ZookeeperHeartBeaterConfig config) {
        this.config = config;
    }

    /**
     * The steps run in this order because the Kerberos properties must be set before createZnodes
     * builds the client, and the alarm must be filled in before the first report, which is
     * scheduled with no delay.
     */
    public void start() throws Exception {
        if (config.isZookeeperKrb5Enabled()) {
            configureKrb5();
        }

        createZnodes();

        configureAlarm();
        scheduleReport();

        // add hook for ungraceful shutdown
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            LOG.info("stopping ZookeeperHeartBeater...");
            stop();
            LOG.info("ZookeeperHeartBeater stopped.");
        }));

        LOG.info("ZookeeperHeartBeater started.");
    }

    /**
     * Each path must pass FileUtil.isValidateFile with the limit 1L before it goes into the
     * JVM-wide properties; setting zookeeper.sasl.client to true makes the ZooKeeper client use
     * SASL.
     */
    private void configureKrb5() {
        String krb5LoginConf = config.getKrb5LoginConf();
        String krb5Conf = config.getKrb5Conf();
        if (!FileUtil.isValidateFile(krb5LoginConf, 1L)) {
            throw new OmniDataException("Config ZooKeeper Krb5LoginConfig file is unsafe");
        }
        System.setProperty("java.security.auth.login.config", krb5LoginConf);
        if (!FileUtil.isValidateFile(krb5Conf, 1L)) {
            throw new OmniDataException("Config ZooKeeper Krb5Config file is unsafe");
        }
        System.setProperty("java.security.krb5.conf", krb5Conf);
        System.setProperty("zookeeper.sasl.client", "true");
    }

    private void createZnodes() throws Exception {
        // Example: status node "status" on host "node1" gives znodePath "/status/node1", which
        // lives under the configured Curator namespace.
        String hostname = InetAddress.getLocalHost().getCanonicalHostName();
        String statusNode = ZK_SEPARATOR + config.getZookeeperStatusNode();
        znodePath = statusNode + ZK_SEPARATOR + hostname;

        curatorClient =
            CuratorFrameworkFactory.builder().connectString(config.getZookeeperQuorumServer())
                .sessionTimeoutMs(config.getZookeeperSessionTimeoutMs())
                .connectionTimeoutMs(config.getZookeeperConnectionTimeoutMs())
                .namespace(config.getZookeeperNamespace())
                .retryPolicy(new RetryForever(config.getZookeeperRetryIntervalMs())).build();
        curatorClient.start();

        // create statusNode
        try {
            // The status node is PERSISTENT and shared by all server hosts; NODEEXISTS means
            // another server or an earlier run already made it, so only other codes close the
            // client and rethrow.
            curatorClient.create().creatingParentsIfNeeded().withMode(CreateMode.PERSISTENT)
                .forPath(statusNode);
            LOG.debug("create prefix: {}", statusNode);
        } catch (KeeperException e) {
            if (e.code() != KeeperException.Code.NODEEXISTS) {
                LOG.error("Fail to create Datanode znode in Zookeeper.");
                curatorClient.close();
                throw e;
            }
        }

        // create own znode
        try {
            // EPHEMERAL ties the node to this client's session, and ZooKeeper deletes it when the
            // session ends, so its presence marks the host as live. Any failure here closes the
            // client and rethrows as OmniDataException, with the cause only logged.
            curatorClient.create().withMode(CreateMode.EPHEMERAL).forPath(znodePath);
            LOG.debug("create znode: {}", znodePath);
        } catch (Exception e) {
            LOG.error("Fail to create znode in Zookeeper.", e);
            curatorClient.close();
            throw new OmniDataException("Fail to create znode in Zookeeper.");
        }
    }

    private void configureAlarm() {
        alarm.setName(config.getOmnidataAlarmCloudEyeName());
        alarm.setLevel(config.getOmnidataAlarmCloudEyeLevel());
        alarm.setScope(Arrays.asList(config.getOmnidataAlarmCloudEyeScope().split(",")));
        alarm.setDetails(AlarmLogWriter.CONNECT_FAILURE_MESSAGE);
        alarm.setClearType(config.getOmnidataAlarmCloudEyeClearType());
        alarm.setReceive(config.getOmnidataAlarmCloudEyeReceive());
    }

    /**
     * An alarm is logged only when the state changes, so an outage lasting many ticks gives one
     * firing record and one resolved record. Status is written only while the client is connected.
     */
    private void reportStatus() throws Exception {
        if (curatorClient.getZookeeperClient().isConnected()) {
            if (AlarmStatus.FIRING.equals(alarmState)) {
                ALARM_LOG.info(AlarmLogWriter.createResolvedLog(alarm));
                alarmState = AlarmStatus.RESOLVED;
            }
            updateStatus(curatorClient);
        } else {
            if (AlarmStatus.RESOLVED.equals(alarmState)) {
                ALARM_LOG.error(AlarmLogWriter.createFiringLog(alarm));
                alarmState = AlarmStatus.FIRING;
            }
        }
    }

    private void scheduleReport() {
        scheduler = new ScheduledThreadPoolExecutor(1);
        // Exceptions are caught here because scheduleAtFixedRate suppresses all later runs once a
        // run throws.
        Runnable runnable = () -> {
            try {
                reportStatus();
            } catch (Exception e) {
                LOG.error("Fail to report resource.", e);
            }
        };
        scheduler.scheduleAtFixedRate(runnable, 0, config.getOmnidataStatusUpdateIntervalSec(),
            TimeUnit.SECONDS);
    }

    /**
     * The hostname placed in the status comes from the local HDFS address when ServerContext has
     * one, looked up with getHostName. Otherwise it is the canonical local host name, so it can
     * differ from the host part of znodePath.
     */
    private void updateStatus(CuratorFramework curatorFramework) throws Exception {
        String hostname;
        try {
            if (ServerContext.getInstance().getLocalHdfsAddress().isPresent()) {
                hostname = InetAddress.getByName(ServerContext.getInstance().getLocalHdfsAddress().get())
                    .getHostName();
            } else {
                LOG.debug("no figured hdfs address");
                hostname = InetAddress.getLocalHost().getCanonicalHostName();
            }
        } catch (UnknownHostException e) {
            LOG.error("Can not get local hostname", e);
            throw new OmniDataException("Can not get local hostname");
        }

        Status status = StatusBuilder.newBuilder().hostname(hostname)
                .pushdownThreshold(config.getPushdownThreshold())
                .version(ServerContext.getInstance().getOmniDataVersion())
                .runningTaskCount(taskManager.getTaskCount())
                .resourceInfo(ServerContext.getResourceInfo()).build();

        byte[] statusBytes = objectMapper.writeValueAsBytes(status);
        try {
            curatorFramework.setData().forPath(znodePath, statusBytes);
        } catch (KeeperException e) {
            // NONODE means the ephemeral node is gone, for example after the session expired and a
            // new one was opened; it is recreated with the same bytes so this tick still
            // publishes. Other KeeperException codes are caught without logging, and the tick ends
            // without an update.
            if (e.code() == KeeperException.Code.NONODE) {
                LOG.warn("Znode " + znodePath + " not found, recreate.");
                curatorFramework.create().withMode(CreateMode.EPHEMERAL).forPath(znodePath,
                    statusBytes);
                LOG.info("recreate znode: {}", znodePath);
            }
        }
    }

    @VisibleForTesting
    void stop() {
        // Expects start to have run, since only start sets scheduler and curatorClient. Waits up
        // to 10 seconds for a running report; an interrupt is logged and the client is still
        // closed, which ends the session and removes the ephemeral node.
        scheduler.shutdown();
        try {
            scheduler.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            LOG.error(e.getMessage());
        }
        curatorClient.close();
    }

    @VisibleForTesting
    CuratorFramework getCuratorFramework() {
        return curatorClient;
    }

    @VisibleForTesting
    String getZnodePath() {
        return znodePath;
    }
}
