/*
 * Holds one task source, rejecting null at construction, so producers and operators share the same
 * instance.
 */
package com.huawei.boostkit.omnidata.server.task;

import com.huawei.boostkit.omnidata.model.TaskSource;

import java.util.Objects;

/**
 * Source holder
 */
public class SourceHolder {
    private TaskSource source;

    public SourceHolder(TaskSource source) {
        this.source = Objects.requireNonNull(source);
    }

    public TaskSource getSource() {
        return this.source;
    }

}
