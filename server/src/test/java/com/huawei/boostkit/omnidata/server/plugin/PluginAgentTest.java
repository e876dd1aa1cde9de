/*
 * Builds a plugin jar in a temporary plugin directory and starts the server with plugin.dir
 * pointing at it. It then runs a projection that calls the plugin's scalar function. The jar holds
 * a ServiceLoader entry naming TriplePlugin, plus the class files of the plugin and its function,
 * copied from the test class output. The function is looked up by name only after the server has
 * started, so the lookup depends on the plugin having been loaded from the jar.
 */
package com.huawei.boostkit.omnidata.server.plugin;

import static io.prestosql.spi.type.BigintType.BIGINT;
import static io.prestosql.sql.analyzer.TypeSignatureProvider.fromTypes;
import static io.prestosql.sql.relational.Expressions.call;
import static io.prestosql.sql.relational.Expressions.field;
import static org.junit.Assert.assertEquals;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.huawei.boostkit.omnidata.model.Column;
import com.huawei.boostkit.omnidata.model.Predicate;
import com.huawei.boostkit.omnidata.model.TaskSource;
import com.huawei.boostkit.omnidata.model.datasource.hdfs.HdfsParquetDataSource;
import com.huawei.boostkit.omnidata.server.InProcessServer;
import com.huawei.boostkit.omnidata.server.context.ServerContext;

import io.prestosql.spi.Plugin;
import io.prestosql.spi.function.ScalarFunction;
import io.prestosql.spi.function.SqlType;
import io.prestosql.spi.relation.RowExpression;
import io.prestosql.spi.type.StandardTypes;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PluginAgentTest {
    @ClassRule
    public static final TemporaryFolder FOLDER = new TemporaryFolder();

    /**
     * A plugin that brings one scalar function.
     */
    public static class TriplePlugin implements Plugin {
        @Override
        public Set<Class<?>> getFunctions() {
            // The only function class the plugin exposes. Its @ScalarFunction methods become SQL
            // functions.
            return ImmutableSet.of(TripleFunction.class);
        }
    }

    /**
     * triple(bigint): three times its argument.
     */
    public static final class TripleFunction {
        /**
         * Only the static method is used, so the class is never instantiated.
         */
        private TripleFunction() {
        }

        @ScalarFunction("triple")
        @SqlType(StandardTypes.BIGINT)
        public static long triple(@SqlType(StandardTypes.BIGINT) long value) {
            // Long multiplication wraps silently on overflow, so very large inputs give wrapped
            // results rather than an error.
            return 3 * value;
        }
    }

    @Test
    public void pluginFunctionIsUsableInATask() throws Exception {
        // Creates plugin/triple. The directory passed to the server is its parent, plugin, so the
        // jar sits one level below it.
        File pluginDir = FOLDER.newFolder("plugin", "triple");
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(pluginDir, "triple.jar")))) {
            // This is the ServiceLoader provider file for Plugin. Its content is the implementing
            // class name.
            jar.putNextEntry(new JarEntry("META-INF/services/" + Plugin.class.getName()));
            jar.write(TriplePlugin.class.getName().getBytes(StandardCharsets.UTF_8));
            for (Class<?> clazz : new Class<?>[] {TriplePlugin.class, TripleFunction.class}) {
                // The class file path inside the jar mirrors the package, for example
                // com/huawei/…/PluginAgentTest$TriplePlugin.class.
                String name = clazz.getName().replace('.', '/') + ".class";
                jar.putNextEntry(new JarEntry(name));
                // Resolves the class file against the code source location, which only finds the
                // file when the test classes are loaded from a directory.
                jar.write(Files.readAllBytes(new File(clazz.getProtectionDomain().getCodeSource().getLocation().toURI()
                        .resolve(name)).toPath()));
            }
        }
        // Starts the server with the plugin directory set, so the jar is loaded before any
        // function lookup.
        InProcessServer.start("plugin.dir=" + pluginDir.getParent());
        // Three rows with v = 0, 1, 2.
        String path = InProcessServer.writeParquet(new File(FOLDER.getRoot(), "v.parquet"),
                "message t { required int64 v; }", 3, (i, row) -> row.append("v", (long) i));
        // Resolves triple(BIGINT) through the server's function manager, which now includes the
        // plugin's function.
        RowExpression triple = call("triple", ServerContext.getMetadata().getFunctionAndTypeManager()
                .lookupFunction("triple", fromTypes(BIGINT)), BIGINT, field(0, BIGINT));
        // There is no filter, and the only projection is triple(v).
        Predicate predicate = new Predicate(ImmutableList.of(BIGINT), ImmutableList.of(new Column(0, "v", BIGINT, false, null)),
                Optional.empty(), ImmutableList.of(triple), Optional.empty(), OptionalLong.empty());
        // Rows 0, 1, 2 are tripled to 0, 3, 6, one column each.
        assertEquals(Arrays.asList(Arrays.asList(0L), Arrays.asList(3L), Arrays.asList(6L)), InProcessServer.readAll(
                new TaskSource(new HdfsParquetDataSource(path, 0, Long.MAX_VALUE, false), predicate, 1024, "plugin"),
                predicate.getTypes()));
    }
}
