/*
 * Pulls pages from a page source built from the task, runs each one through a compiled
 * filter-and-projection PageProcessor, and returns the results one at a time from getOutput.
 * Results of small source pages are copied row by row into a PageBuilder and emitted when it
 * fills, while results of larger pages are queued as they are. Queued pages are handed out before
 * more input is read. The operator reads its own input, so the push-style methods throw, and close
 * releases the page source only if getOutput created it.
 */
package com.huawei.boostkit.omnidata.server.operator.filterandproject;

import com.huawei.boostkit.omnidata.model.Predicate;
import com.huawei.boostkit.omnidata.model.TaskSource;
import com.huawei.boostkit.omnidata.server.context.ServerContext;
import com.huawei.boostkit.omnidata.server.operator.Operator;
import com.huawei.boostkit.omnidata.server.pagesource.PageSource;
import com.huawei.boostkit.omnidata.server.source.PageSourceBuilder;
import com.huawei.boostkit.omnidata.server.task.SourceHolder;

import io.prestosql.memory.context.AggregatedMemoryContext;
import io.prestosql.memory.context.LocalMemoryContext;
import io.prestosql.operator.DriverYieldSignal;
import io.prestosql.operator.project.PageProcessor;
import io.prestosql.spi.Page;
import io.prestosql.spi.PageBuilder;
import io.prestosql.spi.connector.ConnectorSession;
import io.prestosql.spi.security.ConnectorIdentity;
import io.prestosql.spi.type.TimeZoneKey;
import io.prestosql.spi.type.Type;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.TimeZone;
import java.util.stream.IntStream;

public class FilterProjectOperator implements Operator {
    /**
     * A source page counts as small only when it is below both this row limit and the byte limit.
     * For example, a 100-row, 10,000-byte page is merged, but a 300-row page is queued directly.
     */
    private static final int MAX_PAGE_POSITIONS = 256;

    private static final int MAX_PAGE_BYTES = 512000;

    protected final TaskSource taskSource;
    protected final DriverYieldSignal yieldSignal;
    protected LocalMemoryContext memoryContext;
    protected final List<Type> inputTypes;
    /**
     * Holds pages waiting to be returned. appendPage adds a page when the builder fills, and
     * getOutput adds large results; every getOutput call drains this queue first.
     */
    protected final Queue<Page> pages = new LinkedList<>();
    protected PageSource pageSource;
    protected OperatorState state;
    protected int scannedPositions = 0;
    protected int scannedBytes = 0;

    private final PageProcessor pageProcessor;
    private final boolean passThrough;
    private final PageBuilder pageBuilder;

    public FilterProjectOperator(SourceHolder sourceHolder, boolean passThrough) {
        Objects.requireNonNull(sourceHolder);
        state = OperatorState.NEEDS_INPUT;
        taskSource = Objects.requireNonNull(sourceHolder.getSource());
        Predicate predicate = taskSource.getPredicate();
        inputTypes = predicate.getTypes();
        this.passThrough = passThrough;
        // Each merged page is capped at the task's configured byte size, with one block builder
        // per input type.
        pageBuilder = PageBuilder.withMaxPageSize(taskSource.getMaxPageSizeInBytes(), inputTypes);
        pageProcessor = ServerContext.getExpressionCompiler()
                .compilePageProcessor(predicate.getFilter(), predicate.getProjections()).get();
        yieldSignal = new DriverYieldSignal();
        memoryContext = AggregatedMemoryContext.newSimpleAggregatedMemoryContext()
                .newLocalMemoryContext(FilterProjectOperator.class.getSimpleName());
    }

    @Override
    public void finish() {
        throw new UnsupportedOperationException("not supported operator");
    }

    @Override
    public boolean needsInput() {
        throw new UnsupportedOperationException("not supported operator");
    }

    @Override
    public void addInput(Page page) {
        throw new UnsupportedOperationException("not supported operator");
    }

    @Override
    public boolean isFinished() {
        return state == OperatorState.FINISHED;
    }

    /**
     * Copies every position of every column using the type at the same index in inputTypes, so the
     * page's channels must match inputTypes in order. When the builder fills, it becomes a queued
     * page and is reset so later rows start a new page.
     */
    protected void appendPage(Page page) {
        pageBuilder.declarePositions(page.getPositionCount());
        IntStream.range(0, inputTypes.size()).forEach(i -> {
            Type type = inputTypes.get(i);
            IntStream.range(0, page.getPositionCount())
                    .forEach(j -> type.appendTo(page.getBlock(i), j, pageBuilder.getBlockBuilder(i)));
        });

        if (pageBuilder.isFull()) {
            Page outPage = pageBuilder.build();
            pageBuilder.reset();
            pages.add(outPage);
        }
    }

    @Override
    public Optional<Page> getOutput() throws IOException, InterruptedException {
        if (state == OperatorState.FINISHED) {
            return Optional.empty();
        }

        if (pageSource == null) {
            pageSource = PageSourceBuilder.build(taskSource);
        }

        if (!pages.isEmpty()) {
            Page page = pages.poll();
            return Optional.ofNullable(page);
        }

        ConnectorSession connectorSession = buildConnectorSession();

        // Repeats until at least one page is queued. This point is reached only with an empty
        // queue, so the queue is still empty when the source runs out, and the leftover builder
        // contents are returned as the final page.
        do {
            Optional<Page> optionalPage = pageSource.nextPage();
            if (!optionalPage.isPresent()) {
                state = OperatorState.FINISHED;
                return pageBuilder.isEmpty() ? Optional.empty() : Optional.ofNullable(pageBuilder.build());
            }

            scannedPositions += optionalPage.get().getPositionCount();
            scannedBytes += optionalPage.get().getSizeInBytes();
            Iterator<Optional<Page>> iterator = pageProcessor.process(connectorSession,
                    yieldSignal, memoryContext, optionalPage.get());
            while (iterator.hasNext()) {
                Page page = iterator.next().get();

                // Zero-byte results are skipped only when there are columns. With an empty
                // inputTypes list every page has zero bytes but still carries a row count, so
                // those pages are kept.
                if (page.getSizeInBytes() == 0 && !inputTypes.isEmpty()) {
                    continue;
                }

                // small input pages are merged in the page builder, large ones are emitted as they are
                if (passThrough || (optionalPage.get().getPositionCount() < MAX_PAGE_POSITIONS
                        && optionalPage.get().getSizeInBytes() < MAX_PAGE_BYTES)) {
                    // The size test looks at the source page, not the processed result, and
                    // passThrough sends every result into the builder whatever its size.
                    appendPage(page);
                    continue;
                }

                pages.add(page);
            }
        } while (pages.isEmpty());

        Page page = pages.poll();
        return Optional.ofNullable(page);
    }

    public int getScannedPositionCount() {
        return scannedPositions;
    }

    public int getScannedSizeInBytes() {
        return scannedBytes;
    }

    @Override
    public void close() throws IOException {
        // The page source stays null until the first getOutput call, so an operator that never
        // produced output has nothing to close.
        if (pageSource != null) {
            pageSource.close();
        }
    }

    /**
     * Builds a minimal session for the processor. Time zone and locale come from the JVM defaults,
     * the query id is the literal text "null", the identity and every property are null, and the
     * start time is zero.
     */
    public static ConnectorSession buildConnectorSession() {
        return new ConnectorSession() {
            @Override
            public String getQueryId() {
                return "null";
            }

            @Override
            public Optional<String> getSource() {
                return Optional.empty();
            }

            @Override
            public ConnectorIdentity getIdentity() {
                return null;
            }

            @Override
            public TimeZoneKey getTimeZoneKey() {
                return TimeZoneKey.getTimeZoneKey(TimeZone.getDefault().getID());
            }

            @Override
            public Locale getLocale() {
                return Locale.getDefault();
            }

            @Override
            public Optional<String> getTraceToken() {
                return Optional.empty();
            }

            @Override
            public long getStartTime() {
                return 0L;
            }

            @Override
            public <T> T getProperty(String name, Class<T> type) {
                return null;
            }
        };
    }
}
