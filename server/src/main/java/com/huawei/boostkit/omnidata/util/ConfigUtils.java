/*
 * Holds server configuration in one static map that every caller shares. Either load overload
 * fills that map and replaces whatever an earlier load put there. loadConfig must run after one of
 * them: it binds the map onto the given config class through the airlift ConfigurationFactory. If
 * nothing was loaded, it fails with a NullPointerException.
 */
package com.huawei.boostkit.omnidata.util;

import com.google.common.annotations.VisibleForTesting;
import com.huawei.boostkit.omnidata.exception.OmniDataException;

import io.airlift.configuration.ConfigurationFactory;
import io.airlift.configuration.ConfigurationLoader;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ConfigUtils
 */
public class ConfigUtils
{
    private static final Logger logger = LoggerFactory.getLogger(ConfigUtils.class);

    private static Map<String, String> configs;

    /**
     * load a file when server startup
     *
     * @param filePath filePath
     */
    public static void load(String filePath)
    {
        // The file must pass FileUtil's validity check with the 1L argument before it is read;
        // otherwise startup stops with OmniDataException.
        if (!FileUtil.isValidateFile(filePath, 1L)) {
            throw new OmniDataException("Config file is unsafe");
        }

        try {
            configs = ConfigurationLoader.loadPropertiesFrom(filePath);
        }
        catch (IOException e) {
            logger.error("Load config file error. please check your config file.", e);
            // The IOException is logged with its stack trace, then rethrown as OmniDataException
            // without the cause attached.
            throw new OmniDataException("Load config file error. please check your config file.");
        }
    }

    /**
     * load properties when server startup
     *
     * @param properties properties
     */
    @VisibleForTesting
    public static void load(Properties properties) {
        configs = new HashMap<>();
        // Only string-valued properties are copied, and these include ones that come from the
        // Properties defaults.
        properties.stringPropertyNames().forEach((key) -> configs.put(key, properties.getProperty(key)));
    }

    /**
     * loadConfig
     *
     * @param configClass class
     * @return A instance of config load from configuration file
     * @param <T> T
     */
    public static <T> T loadConfig(Class<T> configClass)
    {
        Objects.requireNonNull(configs);

        ConfigurationFactory configurationFactory = new ConfigurationFactory(configs);
        return configurationFactory.build(configClass);
    }
}
