package com.huawei.boostkit.omnidata.reader;

import com.google.common.base.Preconditions;
import com.huawei.boostkit.omnidata.decode.Deserializer;
import com.huawei.boostkit.omnidata.model.TaskSource;
import com.huawei.boostkit.omnidata.reader.impl.DataReaderImpl;

import java.util.Properties;

/**
 * data reader
 */
public class DataReaderFactory {
    private DataReaderFactory() {
    }

    /**
     * create datareader
     *
     * @param transProperties transport properties
     * @param taskSource      task source
     * @param deserializer    decode
     * @param <T>             data types
     * @return DataReader
     */
    public static <T> DataReader<T> create(Properties transProperties, TaskSource taskSource, Deserializer<T> deserializer) {
        // All three arguments are checked here, so a null fails with IllegalArgumentException
        // before DataReaderImpl builds a ReaderDriver that contacts a server.
        Preconditions.checkArgument(transProperties != null, "Parameter transProperties is null");
        Preconditions.checkArgument(taskSource != null, "parameter taskSource is null");
        Preconditions.checkArgument(deserializer != null, "Parameter deserializer is null");

        // Building the reader creates the remote task at once, so close must be called to delete
        // it.
        return new DataReaderImpl<>(transProperties, taskSource, deserializer);
    }
}
