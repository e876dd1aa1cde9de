package com.huawei.boostkit.omnidata.server.pagesource;

import io.prestosql.spi.Page;

import java.io.IOException;
import java.util.Optional;

/**
 * Reads a task's data source page by page.
 */
public interface PageSource {
    /**
     * The next page, or empty at the end.
     */
    Optional<Page> nextPage();

    void close() throws IOException;
}
