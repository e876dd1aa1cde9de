/*
 * Starts the data server process; a lone --version argument only logs version details. Otherwise
 * serverMain starts the HAF server, checks the processor, and loads the configuration file named
 * by the omnidataConfig system property. It then initializes the server context and starts service
 * discovery and the ZooKeeper heartbeat when their configs enable them. Finally it loads plugins,
 * sets a global memory limit when operator combining is on, and blocks until the HAF server
 * terminates. Failures caught at each stage end the JVM with status 1.
 */
package com.huawei.boostkit.omnidata.server;

import com.huawei.boostkit.CpuChecker;
import com.huawei.boostkit.omnidata.exception.OmniDataException;
import com.huawei.boostkit.omnidata.server.context.ServerContext;
import com.huawei.boostkit.omnidata.server.memory.MemoryManager;
import com.huawei.boostkit.omnidata.server.plugin.PluginAgent;
import com.huawei.boostkit.omnidata.server.plugin.PluginConfig;
import com.huawei.boostkit.omnidata.server.status.DiscoveryServiceConfig;
import com.huawei.boostkit.omnidata.server.status.ServiceDiscovery;
import com.huawei.boostkit.omnidata.server.status.ZookeeperHeartBeater;
import com.huawei.boostkit.omnidata.server.status.ZookeeperHeartBeaterConfig;
import com.huawei.boostkit.omnidata.util.ConfigUtils;
import com.huawei.haf.api.HafException;
import com.huawei.haf.api.HafServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OmniDataServerMain
 */
public class OmniDataServerMain {
    private static final Logger LOG = LoggerFactory.getLogger(OmniDataServerMain.class);

    private OmniDataServerMain() {
    }

    public static void main(String[] args) {
        // Any other argument list, including none or several arguments, starts the server.
        if (args.length == 1 && "--version".equals(args[0])) {
            OmniDataVersionInfo.printVersionInfo();
        } else {
            serverMain();
        }
    }

    public static void serverMain() {
        try {
            // The HAF server is started before the CPU check and the configuration load.
            HafServer.start();
        } catch (HafException e) {
            e.printStackTrace();
            System.exit(1);
        }
        try {
            if (!CpuChecker.isCpuSupported()) {
                LOG.error("ERROR: Please confirm the processor model. Only specific servers are supported.");
                // Returns without calling System.exit or awaitTermination, so the main thread ends
                // here.
                return;
            }
            String configFilePath = System.getProperty("omnidataConfig");
            if (configFilePath == null) {
                throw new OmniDataException("OmniData Config does not exist.");
            }
            // Loaded before ServerContext.initialize and the loadConfig calls below, which run in
            // that order.
            ConfigUtils.load(configFilePath);
            ServerContext.initialize();
            DiscoveryServiceConfig discoveryServiceConfig =
                    ConfigUtils.loadConfig(DiscoveryServiceConfig.class);
            if (discoveryServiceConfig.isDiscoveryServiceEnabled()) {
                ServiceDiscovery serviceDiscovery = new ServiceDiscovery();
                serviceDiscovery.start();
            }
            ZookeeperHeartBeaterConfig zkHeartBeaterConfig =
                    ConfigUtils.loadConfig(ZookeeperHeartBeaterConfig.class);
            if (zkHeartBeaterConfig.isZookeeperHeartbeatEnabled()) {
                ZookeeperHeartBeater zookeeperHeartBeater =
                        new ZookeeperHeartBeater(zkHeartBeaterConfig);
                zookeeperHeartBeater.start();
            }
            PluginAgent pluginAgent =
                    new PluginAgent(ServerContext.getPluginManager(),
                            ConfigUtils.loadConfig(PluginConfig.class));
            pluginAgent.loadPlugins();
            if (ServerContext.getConfig().isOmniOperatorCombineEnabled()) {
                MemoryManager.setGlobalMemoryLimit();
            }
            LOG.info("====================== Starting Data Server! ====================== ");
        } catch (Throwable e) {
            LOG.error(e.getMessage());
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            e.printStackTrace(new PrintStream(baos));
            LOG.error(baos.toString());
            System.exit(1);
        }
        try {
            // Blocks the main thread until the HAF server terminates; an interrupt exits with
            // status 1.
            HafServer.awaitTermination();
        } catch (InterruptedException e) {
            e.printStackTrace();
            System.exit(1);
        }
    }
}
