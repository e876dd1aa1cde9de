/*
 * Reports build metadata taken from the manifest attributes of this class's package, either as log
 * lines or as a three-line string.
 */
package com.huawei.boostkit.omnidata.server;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * omnidata version info
 */
public class OmniDataVersionInfo {
    private static final Logger LOG = LoggerFactory.getLogger(OmniDataVersionInfo.class);

    private static final Package PACKAGE_INFO = OmniDataVersionInfo.class.getPackage();

    public static void printVersionInfo() {
        // Expects the vendor attribute to hold at least two hyphen-separated parts, e.g. "A-B"
        // logs A as the product name and B as the version; with no hyphen, productArr[1] throws
        // ArrayIndexOutOfBoundsException.
        String[] productArr = PACKAGE_INFO.getImplementationVendor().split("-");
        LOG.info("Product Name: {}", productArr[0]);
        LOG.info("Product Version: {}", productArr[1]);
        LOG.info("Component Name: {}", "BoostKit-omnidata");
        LOG.info("Component Version: {}", PACKAGE_INFO.getImplementationVersion());
    }

    public static String getVersionInfo() {
        StringBuilder versionInfo = new StringBuilder();
        // Absent manifest attributes are appended as the text null.
        versionInfo.append("Software-Title: ")
                .append(PACKAGE_INFO.getImplementationTitle())
                .append(System.lineSeparator())
                .append("Software-Version: ")
                .append(PACKAGE_INFO.getImplementationVersion())
                .append(System.lineSeparator())
                .append("Software-Vendor: ")
                .append(PACKAGE_INFO.getImplementationVendor());
        return versionInfo.toString();
    }
}
