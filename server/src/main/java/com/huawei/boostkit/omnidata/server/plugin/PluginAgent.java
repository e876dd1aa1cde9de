/*
 * Loads plugins by scanning each subdirectory of the configured plugin directory in sorted order.
 * Each subdirectory gets a URLClassLoader over its jars, with this class's loader as parent.
 * ServiceLoader finds the Plugin implementations through that loader. Each plugin's types,
 * parametric types and functions are added to the FunctionAndTypeManager passed in, as loadPlugins
 * runs. Anything that resolves those types or functions therefore has to run after loadPlugins
 * returns.
 */
package com.huawei.boostkit.omnidata.server.plugin;

import io.prestosql.metadata.FunctionAndTypeManager;
import io.prestosql.metadata.FunctionExtractor;
import io.prestosql.spi.Plugin;
import io.prestosql.spi.type.ParametricType;
import io.prestosql.spi.type.Type;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ServiceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the plugins under the plugin directory, each folder with a class loader of its own, and
 * installs their types and functions so that pushed-down expressions can use them.
 */
public class PluginAgent {
    private static final Logger LOG = LoggerFactory.getLogger(PluginAgent.class);

    /**
     * The caller's manager, shared with whatever later looks up the types and functions every
     * plugin adds here.
     */
    private final FunctionAndTypeManager pluginManager;

    private final PluginConfig config;

    public PluginAgent(FunctionAndTypeManager pluginManager, PluginConfig config) {
        this.pluginManager = pluginManager;
        this.config = config;
    }

    /**
     * A missing or empty directory loads nothing; a plugin that fails to load throws.
     */
    public void loadPlugins() throws IOException {
        // listFiles returns null when the path is missing or is not a directory, which leads to
        // the early return below; an existing directory with no subfolders gives an empty array
        // and the loop runs zero times.
        File[] pluginDirs = new File(config.getPluginDir()).listFiles(File::isDirectory);
        if (pluginDirs == null) {
            LOG.info("No plugin directory {}", config.getPluginDir());
            return;
        }
        // Sorting by path makes plugins register in the same order on every run, whatever order
        // the file system lists them in.
        Arrays.sort(pluginDirs);
        for (File pluginDir : pluginDirs) {
            List<URL> jars = new ArrayList<>();
            // Only files whose names end in ".jar" go on the loader's class path; a folder without
            // any still gets a loader.
            File[] files = pluginDir.listFiles((dir, name) -> name.endsWith(".jar"));
            // listFiles gives null if the folder cannot be read; an empty array is used then, so
            // the folder simply contributes no jars.
            for (File jar : files == null ? new File[0] : files) {
                jars.add(jar.toURI().toURL());
            }
            // URLClassLoader asks its parent first, so classes also on the server's own class
            // path, such as the SPI interfaces, resolve to the server's copies and stay compatible
            // with the manager.
            ClassLoader loader = new URLClassLoader(jars.toArray(new URL[0]), getClass().getClassLoader());
            // ServiceLoader creates each provider during iteration, so a provider that cannot be
            // loaded throws ServiceConfigurationError out of this loop and the remaining folders
            // are not loaded.
            for (Plugin plugin : ServiceLoader.load(Plugin.class, loader)) {
                installPlugin(plugin);
                LOG.info("Installed plugin {} from {}", plugin.getClass().getName(), pluginDir);
            }
        }
    }

    /**
     * Registers in a fixed order: plain types, then parametric types, then the functions extracted
     * from the plugin's function classes.
     */
    private void installPlugin(Plugin plugin) {
        for (Type type : plugin.getTypes()) {
            pluginManager.addType(type);
        }
        for (ParametricType parametricType : plugin.getParametricTypes()) {
            pluginManager.addParametricType(parametricType);
        }
        // A plugin that declares no functions skips both the extractor and the registration call.
        if (!plugin.getFunctions().isEmpty()) {
            pluginManager.registerBuiltInFunctions(FunctionExtractor.extractFunctions(plugin.getFunctions()));
        }
    }
}
