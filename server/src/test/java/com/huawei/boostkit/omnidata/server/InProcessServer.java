/*
 * Runs the server inside the test JVM and reads its tasks through the client. start reserves a
 * free port, loads settings through configure and starts HafServer. It then loads plugins and,
 * when the combined operator setting is on, sets the global memory limit. configure can be called
 * again to reload settings, readAll drives a DataReader until it is finished and turns pages into
 * rows of Java objects, and writeParquet writes the input files that tasks read. The one static
 * session is shared by every readAll.
 */
package com.huawei.boostkit.omnidata.server;

import static com.huawei.boostkit.omnidata.transfer.OmniDataConfigKeys.TARGET_LIST;
import static com.huawei.boostkit.omnidata.transfer.OmniDataConfigKeys.TASK_TIMEOUT;

import com.huawei.boostkit.omnidata.model.TaskSource;
import com.huawei.boostkit.omnidata.reader.DataReader;
import com.huawei.boostkit.omnidata.reader.DataReaderFactory;
import com.huawei.boostkit.omnidata.serialize.OmniDataBlockEncodingSerde;
import com.huawei.boostkit.omnidata.server.context.ServerContext;
import com.huawei.boostkit.omnidata.server.memory.MemoryManager;
import com.huawei.boostkit.omnidata.server.operator.filterandproject.FilterProjectOperator;
import com.huawei.boostkit.omnidata.server.plugin.PluginAgent;
import com.huawei.boostkit.omnidata.server.plugin.PluginConfig;
import com.huawei.boostkit.omnidata.util.ConfigUtils;
import com.huawei.haf.api.HafServer;

import io.hetu.core.transport.execution.buffer.PagesSerde;
import io.hetu.core.transport.execution.buffer.PagesSerdeFactory;
import io.prestosql.spi.Page;
import io.prestosql.spi.connector.ConnectorSession;
import io.prestosql.spi.type.Type;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BiConsumer;

import org.apache.hadoop.fs.Path;
import org.apache.parquet.example.data.Group;
import org.apache.parquet.example.data.simple.SimpleGroupFactory;
import org.apache.parquet.hadoop.ParquetWriter;
import org.apache.parquet.hadoop.example.ExampleParquetWriter;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.MessageTypeParser;

/**
 * Starts, in this JVM, what OmniDataServerMain starts behind the processor check, in its order,
 * and reads tasks through the client against it.
 */
public final class InProcessServer {
    /**
     * The session handed to getObjectValue for every value that readAll converts.
     */
    private static final ConnectorSession SESSION = FilterProjectOperator.buildConnectorSession();

    private InProcessServer() {
    }

    /**
     * Settings are "key=value" pairs over the plain ones; the version comes from the jar
     * manifest, which classes under test lack.
     */
    public static void start(String... settings) throws Exception {
        // Port 0 asks the OS for a free port; the socket is closed when the block ends so that
        // HafServer can bind the same port, which it reads from the system property.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty(HafServer.PORT_PROPERTY, String.valueOf(socket.getLocalPort()));
        }
        // Settings load first, so ServerContext is initialized before HafServer starts.
        configure(settings);
        HafServer.start();
        // The plugin directory comes from the loaded settings; the default "plugin" is resolved
        // against the working directory.
        new PluginAgent(ServerContext.getPluginManager(), ConfigUtils.loadConfig(PluginConfig.class)).loadPlugins();
        // The global memory limit is set only when the combined operator setting is on.
        if (ServerContext.getConfig().isOmniOperatorCombineEnabled()) {
            MemoryManager.setGlobalMemoryLimit();
        }
    }

    /**
     * Loads the settings into the running server, as its start does.
     */
    public static void configure(String... settings) {
        Properties properties = new Properties();
        // Set before the caller's settings, so a setting "omnidata.version=..." overrides it.
        properties.setProperty("omnidata.version", "test");
        for (String setting : settings) {
            // Splits at the first '=', so values may contain '=': "a.b=x=y" sets a.b to "x=y". A
            // setting with no '=' gives indexOf -1, and substring(0, -1) throws
            // StringIndexOutOfBoundsException.
            properties.setProperty(setting.substring(0, setting.indexOf('=')), setting.substring(setting.indexOf('=') + 1));
        }
        ConfigUtils.load(properties);
        // Initialized again after each load, so the context follows the latest settings.
        ServerContext.initialize();
    }

    public static Properties clientProperties() {
        Properties properties = new Properties();
        properties.setProperty(TARGET_LIST, "localhost");
        // Stored as an Integer through put; Properties.getProperty returns null for a value that
        // is not a String, so only get sees it.
        properties.put(TASK_TIMEOUT, 30);
        return properties;
    }

    /**
     * Reads a task to its end, as rows of Java values.
     */
    public static List<List<Object>> readAll(TaskSource task, List<Type> types) throws Exception {
        // The reader is closed once the rows are collected or when an exception escapes.
        try (DataReader<Page> reader = DataReaderFactory.create(clientProperties(), task, pageDeserializer())) {
            return readAll(reader, types);
        }
    }

    public static List<List<Object>> readAll(DataReader<Page> reader, List<Type> types) throws Exception {
        List<List<Object>> rows = new ArrayList<>();
        // getNextPage may return null before the reader is finished; the page != null guard skips
        // such a result and the loop asks again.
        while (!reader.isFinished()) {
            Page page = reader.getNextPage();
            for (int position = 0; page != null && position < page.getPositionCount(); position++) {
                List<Object> row = new ArrayList<>();
                // Columns are read by index from types, so types must list at most the page's
                // channels, in channel order.
                for (int channel = 0; channel < types.size(); channel++) {
                    row.add(types.get(channel).getObjectValue(SESSION, page.getBlock(channel), position));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * Writes rows to a new Parquet file of the schema and returns its URI; rows are built by
     * the given function from their index.
     */
    public static String writeParquet(File file, String schema, int rowCount, BiConsumer<Integer, Group> row)
            throws IOException {
        return writeParquet(file, schema, rowCount, row, false);
    }

    /**
     * With small groups: row groups of 100 rows, pages of 50 rows, and no dictionary pages.
     */
    public static String writeParquet(File file, String schema, int rowCount, BiConsumer<Integer, Group> row,
                                      boolean smallGroups) throws IOException {
        // The schema is Parquet message-type text, such as "message m { required int32 id; }".
        MessageType type = MessageTypeParser.parseMessageType(schema);
        ExampleParquetWriter.Builder builder = ExampleParquetWriter.builder(new Path(file.toURI())).withType(type);
        if (smallGroups) {
            // With a 1-byte row group target, every size check finds the group full, so each group
            // ends at the writer's first check. The limit of 50 caps the rows per page, and
            // turning dictionaries off writes values plainly.
            builder = builder.withRowGroupSize(1).withPageRowCountLimit(50).withDictionaryEncoding(false);
        }
        try (ParquetWriter<Group> writer = builder.build()) {
            SimpleGroupFactory groups = new SimpleGroupFactory(type);
            for (int i = 0; i < rowCount; i++) {
                Group group = groups.newGroup();
                row.accept(i, group);
                writer.write(group);
            }
        }
        // Returns the written file's URI as a string, such as a file: URI.
        return file.toURI().toString();
    }

    public static com.huawei.boostkit.omnidata.decode.Deserializer<Page> pageDeserializer() {
        // The second argument, true, turns compression on in the serde.
        PagesSerde serde = new PagesSerdeFactory(new OmniDataBlockEncodingSerde(), true).createPagesSerde();
        // The method reference adapts PagesSerde.deserialize to the client's Deserializer
        // interface.
        return serde::deserialize;
    }
}
