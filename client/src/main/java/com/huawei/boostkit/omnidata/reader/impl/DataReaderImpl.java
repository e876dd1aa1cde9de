/*
 * Pulls serialized result pages from a ReaderDriver and turns them into T with the supplied
 * Deserializer. Both page getters feed one deserialize step. That step unwraps
 * OmniDataSerializedPage to record scan statistics, marks the reader finished on an end-of-stream
 * page, and otherwise decodes the page. A null result means either end of stream or a null from
 * the deserializer, so callers check isFinished to tell the two apart.
 */
package com.huawei.boostkit.omnidata.reader.impl;

import com.huawei.boostkit.omnidata.decode.Deserializer;
import com.huawei.boostkit.omnidata.exception.OmniDataException;
import com.huawei.boostkit.omnidata.model.TaskSource;
import com.huawei.boostkit.omnidata.reader.DataReader;
import com.huawei.boostkit.omnidata.reader.ReaderDriver;
import com.huawei.boostkit.omnidata.serialize.OmniDataSerializedPage;
import com.huawei.boostkit.omnidata.util.PageUtil;

import io.hetu.core.transport.execution.buffer.SerializedPage;

import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;

/**
 * Data Reader Implementation
 *
 * @param <T> structure
 */
public class DataReaderImpl<T> implements DataReader<T> {
    private final ReaderDriver driver;

    private final Deserializer<T> deserializer;

    private boolean finished;

    private int readPositionCount = 0;

    private int readSizeInBytes = 0;

    public DataReaderImpl(Properties transProperties, TaskSource taskSource, Deserializer<T> deserializer) {
        // Building the driver already creates the remote task, so an unreachable server list
        // throws here, before the deserializer is checked.
        this.driver = new ReaderDriver(transProperties, taskSource);
        this.deserializer = Objects.requireNonNull(deserializer, "deserializer is null");
        this.finished = false;
    }

    @Override
    public boolean isFinished() {
        return finished;
    }

    @Override
    public T getNextPage() throws NoSuchElementException, OmniDataException {
        // Optional.of throws NullPointerException if the driver returns null.
        Optional<SerializedPage> page = Optional.of(driver.getResults());
        return deserialize(page).orElse(null);
    }

    private Optional<T> deserialize(Optional<SerializedPage> serializedPage) {
        if (serializedPage.isPresent()) {
            SerializedPage page = serializedPage.get();
            if (serializedPage.get() instanceof OmniDataSerializedPage) {
                OmniDataSerializedPage omniPage = (OmniDataSerializedPage) serializedPage.get();
                // The counters are replaced with the figures carried by the latest wrapped page,
                // not added to earlier ones.
                this.readPositionCount = omniPage.getScannedPositionCount();
                this.readSizeInBytes = omniPage.getScannedSizeInBytes();
                page = omniPage.getSerializedPage();
            }
            // The end-of-stream check runs on the unwrapped inner page.
            if (PageUtil.isEos(page)) {
                this.finished = true;
                return Optional.empty();
            }
            return Optional.ofNullable(deserializer.deserialize(page));
        }
        return Optional.empty();
    }

    @Override
    public T getNextPageBlocking() throws NoSuchElementException, OmniDataException {
        Optional<SerializedPage> page = Optional.of(driver.getResultsBlocking());
        return deserialize(page).orElse(null);
    }

    @Override
    public void close() throws OmniDataException {
        // Deletes the remote task tied to the driver's stored task id.
        driver.deleteTask();
    }

    public void forceClose(String taskId) throws OmniDataException {
        driver.forceDeleteTask(taskId);
    }

    @Override
    public int getReadPositionCount() {
        return this.readPositionCount;
    }

    @Override
    public int getReadSizeInBytes() {
        return this.readSizeInBytes;
    }
}
