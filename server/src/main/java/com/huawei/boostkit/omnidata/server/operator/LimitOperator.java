/*
 * Passes pages through while counting down a row budget, and cuts the page that would exceed it.
 * It holds at most one pending page between addInput and getOutput, and refuses input until that
 * page is taken.
 */
package com.huawei.boostkit.omnidata.server.operator;

import io.prestosql.spi.Page;

import java.util.Optional;

/**
 * Passes at most limit rows, then finishes.
 */
public class LimitOperator implements Operator {
    private long remaining;

    private Page pending;

    private boolean finishing;

    public LimitOperator(long limit) {
        this.remaining = limit;
    }

    @Override
    public Optional<Page> getOutput() {
        Optional<Page> output = Optional.ofNullable(pending);
        pending = null;
        return output;
    }

    @Override
    public void addInput(Page page) {
        if (page.getPositionCount() > remaining) {
            // A budget of 3 with a page of 10 keeps the first 3 rows and leaves 0. The cast fits
            // because remaining is below an int page size here.
            page = page.getRegion(0, (int) remaining);
        }
        remaining -= page.getPositionCount();
        pending = page;
    }

    @Override
    public boolean needsInput() {
        return !finishing && remaining > 0 && pending == null;
    }

    @Override
    public void finish() {
        finishing = true;
    }

    @Override
    public boolean isFinished() {
        // The operator is finished once the budget is spent or finish was called, and any pending
        // page has been taken.
        return (finishing || remaining == 0) && pending == null;
    }

    @Override
    public void close() {
        pending = null;
    }
}
