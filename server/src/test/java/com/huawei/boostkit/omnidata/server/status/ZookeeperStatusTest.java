/*
 * Tests the ZooKeeper heartbeater and service discovery against one in-process ZooKeeper test
 * server that all tests share. heartBeater applies the settings through InProcessServer.configure
 * and then builds a ZookeeperHeartBeater from the loaded config, so each test starts from fresh
 * settings. The tests check that the status znode is written, refreshed and recreated after
 * deletion. They also check that a lost connection logs one firing alarm and one resolved alarm,
 * that an unsafe Kerberos path is refused, and that the server registers and unregisters for
 * discovery. Polling with await is used because all of these effects come from background threads.
 */
package com.huawei.boostkit.omnidata.server.status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.boostkit.omnidata.exception.OmniDataException;
import com.huawei.boostkit.omnidata.server.InProcessServer;
import com.huawei.boostkit.omnidata.util.ConfigUtils;
import com.huawei.haf.api.HafServer;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.apache.curator.x.discovery.ServiceDiscoveryBuilder;
import org.apache.curator.x.discovery.ServiceInstance;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The status heartbeat, its alarm entries and service discovery against an in-process ZooKeeper.
 */
public class ZookeeperStatusTest {
    /**
     * Parses both the znode data and the alarm log messages as JSON.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static TestingServer zookeeper;

    @BeforeClass
    public static void startZookeeper() throws Exception {
        // A port of 0 picks a free one, and the socket is closed so that the test server can bind
        // it. The false argument defers the start to the next step.
        try (ServerSocket socket = new ServerSocket(0)) {
            zookeeper = new TestingServer(socket.getLocalPort(), false);
        }
        zookeeper.start();
    }

    @AfterClass
    public static void stopZookeeper() throws Exception {
        zookeeper.close();
    }

    /**
     * The base settings enable the heartbeat, point it at the test server and set the update
     * interval to 1. Settings from each test are appended after them.
     */
    private static ZookeeperHeartBeater heartBeater(String... settings) {
        List<String> all = new ArrayList<>(List.of("zookeeper.heartbeat.enabled=true",
                "zookeeper.quorum.server=" + zookeeper.getConnectString(), "omnidata.status.update.interval=1"));
        all.addAll(List.of(settings));
        InProcessServer.configure(all.toArray(new String[0]));
        return new ZookeeperHeartBeater(ConfigUtils.loadConfig(ZookeeperHeartBeaterConfig.class));
    }

    /**
     * Polls every 100 ms and fails once 30 s have passed without the condition holding.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < deadline);
            Thread.sleep(100);
        }
    }

    /**
     * A missing znode or unreadable data gives an empty object. Its has("hostname") is then false,
     * so await keeps polling.
     */
    private static JsonNode status(CuratorFramework client, String path) {
        try {
            return MAPPER.readTree(client.getData().forPath(path));
        } catch (Exception e) {
            return MAPPER.createObjectNode();
        }
    }

    @Test(timeout = 120_000)
    public void statusIsWrittenUpdatedAndRecreated() throws Exception {
        // The threshold of 42 is checked in the written status to show that settings reach it.
        ZookeeperHeartBeater heartBeater = heartBeater("omnidata.pushdown.threshold=42");
        heartBeater.start();
        CuratorFramework client = heartBeater.getCuratorFramework();
        String path = heartBeater.getZnodePath();
        await(() -> status(client, path).has("hostname"));
        JsonNode status = status(client, path);
        assertEquals(42, status.get("pushdownThreshold").asInt());
        assertEquals("test", status.get("version").asText());
        assertEquals(0, status.get("runningTaskCount").asInt());
        assertTrue(status.get("resourceInfo").has("maxMemoryMB"));
        // The znode version rises on each data write. Waiting for a higher version shows that the
        // status is refreshed periodically.
        int version = client.checkExists().forPath(path).getVersion();
        await(() -> {
            try {
                return client.checkExists().forPath(path).getVersion() > version;
            } catch (Exception e) {
                return false;
            }
        });
        // After the znode is deleted, the heartbeater must write it again.
        client.delete().forPath(path);
        await(() -> status(client, path).has("hostname"));
        heartBeater.stop();
    }

    @Test(timeout = 120_000)
    public void lostConnectionFiresOneAlarmAndItsReturnResolvesIt() throws Exception {
        List<JsonNode> alarms = new ArrayList<>();
        // Collects each alarm log line as parsed JSON. Access is synchronized because records are
        // published on the heartbeater's threads while the test reads the list.
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                synchronized (alarms) {
                    alarms.add(status(record.getMessage()));
                }
            }

            private JsonNode status(String message) {
                try {
                    return MAPPER.readTree(message);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // Alarms are written to this named logger, so the handler sees only alarm records.
        Logger.getLogger("ZookeeperHeartBeaterAlarmLog").addHandler(handler);
        // Scope "a,b" must appear as a two-element scope array in each alarm.
        ZookeeperHeartBeater heartBeater = heartBeater("omnidata.alarm.scope=a,b");
        heartBeater.start();
        // a status write in flight when the server goes away would wait for it without end
        await(() -> status(heartBeater.getCuratorFramework(), heartBeater.getZnodePath()).has("hostname"));
        // Losing the server must log exactly one firing alarm.
        zookeeper.stop();
        await(() -> size(alarms) == 1);
        // Reconnecting must log the resolved alarm.
        zookeeper.restart();
        await(() -> size(alarms) == 2);
        // Waits past the update interval so that any extra alarm would arrive before the final
        // count is taken.
        Thread.sleep(1500);
        heartBeater.stop();
        assertEquals(2, size(alarms));
        assertEquals("firing", alarms.get(0).get("op_type").asText());
        assertEquals("resolved", alarms.get(1).get("op_type").asText());
        // The resolved alarm carries the same id as the firing alarm, which links the two.
        assertEquals(alarms.get(0).get("id"), alarms.get(1).get("id"));
        assertEquals(2, alarms.get(0).get("scope").size());
    }

    /**
     * Reads the size under the same lock the handler takes.
     */
    private static int size(List<JsonNode> alarms) {
        synchronized (alarms) {
            return alarms.size();
        }
    }

    @Test(expected = OmniDataException.class)
    public void unsafeKerberosFileIsRefused() throws Exception {
        // A Kerberos login file path containing ".." must make start throw OmniDataException.
        heartBeater("zookeeper.krb5.enabled=true", "zookeeper.krb5.login.conf=/etc/../etc/passwd").start();
    }

    @Test(timeout = 120_000)
    public void discoveryFindsTheRegisteredServer() throws Exception {
        // Enables discovery registration against the same test ZooKeeper.
        InProcessServer.configure("discovery.service.enabled=true", "discovery.quorum.server=" + zookeeper.getConnectString());
        ServiceDiscovery serviceDiscovery = new ServiceDiscovery();
        serviceDiscovery.start();
        // A separate Curator client queries the registry the same way an outside client would.
        try (CuratorFramework client = CuratorFrameworkFactory.newClient(zookeeper.getConnectString(), new RetryOneTime(100))) {
            client.start();
            org.apache.curator.x.discovery.ServiceDiscovery<Void> discovery = ServiceDiscoveryBuilder.builder(Void.class)
                    .client(client).basePath("/omnidata/services").build();
            discovery.start();
            // Exactly one "omnidata" instance under /omnidata/services, on the RPC server port.
            Collection<ServiceInstance<Void>> instances = discovery.queryForInstances("omnidata");
            assertEquals(1, instances.size());
            assertEquals(HafServer.port(), (int) instances.iterator().next().getPort());
            // Stopping must unregister the instance, leaving no instances.
            serviceDiscovery.stop();
            assertEquals(0, discovery.queryForInstances("omnidata").size());
            discovery.close();
        }
    }
}
