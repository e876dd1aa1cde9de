/*
 * Wraps the transport Properties and returns them unchanged, and looks up the single-target key,
 * failing with OmniDataException when that key is absent.
 */
package com.huawei.boostkit.omnidata.transfer;

import com.huawei.boostkit.omnidata.exception.OmniDataException;

import java.util.Objects;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * transfer config
 */
public class TransferConfig {
    private static final Logger LOG = LoggerFactory.getLogger(TransferConfig.class);

    private final Properties properties;

    public TransferConfig(Properties properties) {
        this.properties = Objects.requireNonNull(properties, "properties is null");
    }

    public String getTarget() {
        String address = properties.getProperty(OmniDataConfigKeys.TARGET);
        if (address != null) {
            return address;
        }

        LOG.info("Target is required.");
        // Only a missing key throws; a present value is returned as it is, without trimming or
        // splitting.
        throw new OmniDataException("Target is required.");
    }

    public Properties getProperties() {
        return properties;
    }
}
