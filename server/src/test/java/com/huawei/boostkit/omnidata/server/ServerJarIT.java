/*
 * Starts the packaged server jar in a separate JVM with --version and checks that its output holds
 * the product and component lines. The jar path and the expected version are read from the system
 * properties server.jar and server.version.
 */
package com.huawei.boostkit.omnidata.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ServerJarIT {
    @Test
    public void versionPrintsTheManifestLines() throws Exception {
        // Uses the java binary of the running JVM. Error output is merged into standard output, so
        // a line printed on either stream is found.
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-jar",
                System.getProperty("server.jar"), "--version").redirectErrorStream(true).start();
        // All output is read before waitFor, so the child cannot block on a full output pipe while
        // the test waits for it to exit.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor());
        String version = System.getProperty("server.version");
        for (String line : new String[] {"Product Name: BoostKit", "Product Version: " + version,
                "Component Name: BoostKit-omnidata", "Component Version: " + version}) {
            // The whole output is the failure message, so a missing line shows what was printed
            // instead.
            assertTrue(output, output.contains(line));
        }
    }
}
