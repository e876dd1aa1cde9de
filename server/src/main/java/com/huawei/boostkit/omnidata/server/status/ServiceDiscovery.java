/*
 * Registers this server with ZooKeeper when start is called. start opens a Curator client to the
 * configured quorum and retries without limit. It then describes this host as a ServiceInstance,
 * using the local canonical host name and the port HafServer reports. The instance is registered
 * under the base path, and a JVM shutdown hook calls stop, which closes the registration and then
 * the client. Both fields are set only by start, so stop needs a start that succeeded.
 */
package com.huawei.boostkit.omnidata.server.status;

import com.huawei.boostkit.omnidata.util.ConfigUtils;
import com.huawei.haf.api.HafServer;

import java.io.IOException;
import java.net.InetAddress;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryForever;
import org.apache.curator.x.discovery.ServiceDiscoveryBuilder;
import org.apache.curator.x.discovery.ServiceInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers this server, its host and RPC port, as a service instance in ZooKeeper so that
 * clients can find it; it is unregistered at shutdown.
 */
public class ServiceDiscovery {
    private static final Logger LOG = LoggerFactory.getLogger(ServiceDiscovery.class);

    private static final int RETRY_INTERVAL_MS = 1000;

    /**
     * The settings are read when the object is constructed, so the configuration must already be
     * loaded by then.
     */
    private final DiscoveryServiceConfig config = ConfigUtils.loadConfig(DiscoveryServiceConfig.class);

    private CuratorFramework client;

    private org.apache.curator.x.discovery.ServiceDiscovery<Void> discovery;

    public void start() throws Exception {
        // RetryForever retries failed ZooKeeper operations every RETRY_INTERVAL_MS milliseconds,
        // one second, with no limit on the count.
        client = CuratorFrameworkFactory.newClient(config.getDiscoveryQuorumServer(),
                new RetryForever(RETRY_INTERVAL_MS));
        client.start();
        // InetAddress.getLocalHost can throw UnknownHostException, which leaves start without
        // registering anything.
        ServiceInstance<Void> instance = ServiceInstance.<Void>builder()
                .name(config.getDiscoveryServiceName())
                .address(InetAddress.getLocalHost().getCanonicalHostName())
                .port(HafServer.port())
                .build();
        discovery = ServiceDiscoveryBuilder.builder(Void.class).client(client)
                .basePath(config.getDiscoveryBasePath()).thisInstance(instance).build();
        // Starting the discovery writes thisInstance under the base path and service name.
        discovery.start();
        // The hook is added only after registration succeeds, so it never runs stop while the
        // fields are still unset.
        Runtime.getRuntime().addShutdownHook(new Thread(this::stop));
        LOG.info("Registered service {} at {}:{}", instance.getName(), instance.getAddress(), instance.getPort());
    }

    public void stop() {
        try {
            // The registration is closed before the client, while a connection still exists to
            // remove the instance over.
            discovery.close();
        } catch (IOException e) {
            // An unregister failure is only logged, so the client below is still closed.
            LOG.error("Fail to unregister the service.", e);
        }
        client.close();
    }
}
