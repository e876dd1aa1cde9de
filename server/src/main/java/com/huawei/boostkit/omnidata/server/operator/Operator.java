package com.huawei.boostkit.omnidata.server.operator;

import io.prestosql.spi.Page;

import java.io.IOException;
import java.util.Optional;

/**
 * One step of a task's pipeline: it takes pages from the step before and hands pages on.
 */
public interface Operator {
    /**
     * The state of an operator.
     */
    enum OperatorState {
        NEEDS_INPUT,
        HAS_OUTPUT,
        FINISHED
    }

    Optional<Page> getOutput() throws IOException, InterruptedException;

    void addInput(Page page);

    boolean needsInput();

    /**
     * No more input will come.
     */
    void finish();

    boolean isFinished();

    void close() throws IOException;
}
