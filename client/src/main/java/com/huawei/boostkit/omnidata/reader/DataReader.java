package com.huawei.boostkit.omnidata.reader;

import java.io.IOException;

/**
 * reader service
 *
 * @param <T> type of data to deserialize
 */
public interface DataReader<T> extends AutoCloseable {
    /**
     * whether reader is finished
     *
     * @return true or false
     */
    boolean isFinished();

    /**
     * get the next page of data
     *
     * @return data of generic type
     * @throws Exception e
     */
    T getNextPage() throws Exception;

    /**
     * get the next page of data, blocking until data is available
     *
     * @return data of generic type
     * @throws Exception e
     */
    T getNextPageBlocking() throws Exception;

    /**
     * close reader and release resources
     *
     * @throws IOException e
     */
    @Override
    void close()
            throws IOException;

    /**
     * number of positions read
     *
     * @return number of positions read
     */
    int getReadPositionCount();

    /**
     * data size in bytes
     *
     * @return data size in bytes
     */
    int getReadSizeInBytes();
}
