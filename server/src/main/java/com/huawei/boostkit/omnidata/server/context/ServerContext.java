package com.huawei.boostkit.omnidata.server.context;

import com.huawei.boostkit.omnidata.metadata.Metadata;
import com.huawei.boostkit.omnidata.server.OmniDataServerConfig;
import com.huawei.boostkit.omnidata.server.operator.filterandproject.CachingExpressionCompiler;
import com.huawei.boostkit.omnidata.util.ConfigUtils;

import io.prestosql.metadata.FunctionAndTypeManager;
import io.prestosql.sql.gen.PageFunctionCompiler;

import java.lang.management.ManagementFactory;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;

/**
 * What the server's parts share: the server config, the one openLooKeng metadata, the expression
 * compiler and the Hadoop configuration. initialize() runs once at start, after the config file
 * is loaded.
 */
public final class ServerContext {
    private static final long BYTES_PER_MB = 1024 * 1024;

    private static OmniDataServerConfig config;

    private static CachingExpressionCompiler expressionCompiler;

    private static Configuration configuration;

    private ServerContext() {
    }

    public static synchronized void initialize() {
        config = ConfigUtils.loadConfig(OmniDataServerConfig.class);
        io.prestosql.metadata.Metadata metadata = getMetadata();
        expressionCompiler = new CachingExpressionCompiler(metadata,
                new PageFunctionCompiler(metadata, config.getExpressionCacheSize()));
        configuration = new Configuration();
    }

    public static OmniDataServerConfig getConfig() {
        return config;
    }

    /**
     * The server config, for its instance values such as the version and the local HDFS address.
     */
    public static OmniDataServerConfig getInstance() {
        return config;
    }

    public static io.prestosql.metadata.Metadata getMetadata() {
        return Metadata.getSharedMetadata();
    }

    public static CachingExpressionCompiler getExpressionCompiler() {
        return expressionCompiler;
    }

    public static Configuration getConfiguration() {
        return configuration;
    }

    public static boolean isCompressionEnabled() {
        return config.isCompressionEnabled();
    }

    public static int getTaskQueueThreshold() {
        return config.getMaxTaskQueueSize();
    }

    /**
     * Plugins install their types and functions here, into the one metadata.
     */
    public static FunctionAndTypeManager getPluginManager() {
        return getMetadata().getFunctionAndTypeManager();
    }

    /**
     * Processors, load and memory of this server, as reported in its status.
     */
    public static Map<String, Object> getResourceInfo() {
        Map<String, Object> info = new LinkedHashMap<>();
        Runtime runtime = Runtime.getRuntime();
        info.put("availableProcessors", runtime.availableProcessors());
        info.put("systemLoadAverage", ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage());
        info.put("usedMemoryMB", (runtime.totalMemory() - runtime.freeMemory()) / BYTES_PER_MB);
        info.put("maxMemoryMB", runtime.maxMemory() / BYTES_PER_MB);
        return info;
    }
}
