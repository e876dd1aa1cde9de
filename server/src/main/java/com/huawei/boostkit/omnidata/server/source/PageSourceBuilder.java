/*
 * Creates the page source that reads a task's data; build hands the task source to a new
 * ParquetPageSource.
 */
package com.huawei.boostkit.omnidata.server.source;

import com.huawei.boostkit.omnidata.model.TaskSource;
import com.huawei.boostkit.omnidata.server.pagesource.PageSource;
import com.huawei.boostkit.omnidata.server.parquet.ParquetPageSource;

import java.io.IOException;

/**
 * Makes the page source for a task's data source.
 */
public final class PageSourceBuilder {
    private PageSourceBuilder() {
    }

    /**
     * Any IOException raised while the Parquet source is being opened reaches the caller
     * unchanged.
     */
    public static PageSource build(TaskSource taskSource) throws IOException {
        return new ParquetPageSource(taskSource);
    }
}
