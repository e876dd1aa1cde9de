/*
 * Declares a pull source of serialized pages that reports whether it is finished and can be
 * closed.
 */
package com.huawei.boostkit.omnidata.server.task;

import io.hetu.core.transport.execution.buffer.SerializedPage;

import java.io.IOException;

/**
 * page Producer
 */
public interface PageProducer {
    SerializedPage getNextPage() throws IOException, InterruptedException;

    boolean isFinished();

    void close();
}
