/*
 * Scans a data source, filters and projects each page in the native runtime, and re-batches the
 * results into larger pages. getOutput lazily opens the page source and passes every input page
 * through an OmniPageProcessor. It buffers the produced pages in a pending list until a row or
 * byte limit is reached. flushPages then merges the pending pages into one VecBatch, converts it
 * back to a page and queues it in the inherited output queue. close releases the native operators
 * and frees every page still held.
 */
package com.huawei.boostkit.omnidata.server.operator.filterandproject;

import com.google.common.collect.ImmutableList;
import com.huawei.boostkit.omnidata.exception.OmniDataException;
import com.huawei.boostkit.omnidata.model.Predicate;
import com.huawei.boostkit.omnidata.server.context.ServerContext;
import com.huawei.boostkit.omnidata.server.source.PageSourceBuilder;
import com.huawei.boostkit.omnidata.server.operator.Operator;
import com.huawei.boostkit.omnidata.server.task.SourceHolder;
import com.huawei.boostkit.omnidata.util.BlockUtils;
import com.huawei.boostkit.omnidata.util.OperatorUtils;
import com.huawei.boostkit.omnidata.util.VecBatchToPageIterator;

import io.prestosql.memory.context.AggregatedMemoryContext;
import io.prestosql.operator.project.PageFieldsToInputParametersRewriter;
import io.prestosql.spi.Page;
import io.prestosql.spi.connector.ConnectorSession;
import io.prestosql.spi.relation.DeterminismEvaluator;
import io.prestosql.spi.relation.RowExpression;
import io.prestosql.spi.type.Type;
import io.prestosql.sql.gen.ExpressionProfiler;
import io.prestosql.sql.relational.RowExpressionDeterminismEvaluator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;

import nova.hetu.omniruntime.type.DataType;
import nova.hetu.omniruntime.vector.VecBatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScanFilterAndProjectionOmniOperator
        extends FilterProjectOperator
{
    private static final Logger LOG = LoggerFactory.getLogger(ScanFilterAndProjectionOmniOperator.class);

    private boolean closed;

    private final List<Type> columnTypes;

    private final OmniPageProcessor omniPageProcessor;

    private final DataType[] omniTypes;
    /**
     * Pages awaiting merge. pendingPositions and pendingBytes are their running totals, and
     * clearPending resets them together.
     */
    private final List<Page> pendingPages;
    private int pendingPositions;
    private long pendingBytes;
    private long pendingRetainedBytes;

    public ScanFilterAndProjectionOmniOperator(SourceHolder sourceHolder, boolean passThrough)
    {
        super(sourceHolder, passThrough);

        this.closed = false;

        this.columnTypes = new ArrayList<>();
        this.taskSource.getPredicate().getColumns().forEach(column -> {
                this.columnTypes.add(column.getType());
        });

        pendingPages = new LinkedList<>();

        // Native data types of the inherited input types, used to allocate the blank vectors a
        // flush merges into.
        omniTypes = ImmutableList.copyOf(Objects.requireNonNull(inputTypes, "types is null"))
                .stream()
                .map(OperatorUtils::toDataType)
                .toArray(DataType[]::new);

        this.memoryContext = AggregatedMemoryContext.newSimpleAggregatedMemoryContext()
                .newLocalMemoryContext(ScanFilterAndProjectionOmniOperator.class.getSimpleName());

        OmniProjection omniProjections = new OmniProjection(this.taskSource.getPredicate().getProjections(),
                super.inputTypes, OmniRowExpressionUtil.ExpressionFormat.JSON);
        OmniPageFilter omniPageFilter = createPageFilter(this.taskSource.getPredicate());
        // An OmniPageFilter is always passed, so the processor takes its filter path and creates
        // no separate projection operator.
        this.omniPageProcessor = new OmniPageProcessor(Optional.of(omniPageFilter), omniProjections, OptionalInt.empty(),
                new ExpressionProfiler());

        LOG.debug("OmniRuntime PushDown: create OmniFilter and OmniProjection Operator");
    }

    private OmniPageFilter createPageFilter(Predicate predicate)
    {
        DeterminismEvaluator determinismEvaluator =
                new RowExpressionDeterminismEvaluator(ServerContext.getMetadata());
        // The predicate must carry a filter; if it has none, this Optional.get throws.
        RowExpression filter = predicate.getFilter().get();
        // Rewriting field references to input parameters yields the list of page channels the
        // filter reads. OmniPageProcessor uses that list to decide which lazy blocks to load.
        PageFieldsToInputParametersRewriter.Result expressionResult =
                PageFieldsToInputParametersRewriter.rewritePageFieldsToInputParameters(filter);
        List<Integer> inputChannels = expressionResult.getInputChannels().getInputChannels();

        OmniPageFilter.FilterConfig config =
                new OmniPageFilter.FilterConfig(filter, determinismEvaluator.isDeterministic(filter), inputChannels, this.columnTypes, predicate.getProjections());
         return new OmniPageFilter(config, OmniRowExpressionUtil.ExpressionFormat.JSON, ServerContext.getConfig().isOmniOperatorCombineOverflowEnabled());
    }

    @Override
    protected void appendPage(Page page)
    {
        pendingPositions += page.getPositionCount();
        pendingPages.add(page);
        pendingBytes += page.getSizeInBytes();
        pendingRetainedBytes += page.getRetainedSizeInBytes();
        // Flushes once rows reach exactly Integer.MAX_VALUE or bytes reach the task's maximum page
        // size. For example, with a 1 MB limit and 400 KB pages, the third append brings
        // pendingBytes to 1200 KB, and the three pages are merged into one.
        if (pendingPositions == Integer.MAX_VALUE || pendingBytes >= taskSource.getMaxPageSizeInBytes()) {
            flushPages();
        }
    }

    private void flushPages()
    {
        if (pendingPages.isEmpty()) {
            return;
        }
        // The blank vectors are sized to the total row count of all pending pages, so every
        // pending row has a slot for merge to fill.
        VecBatch batch = new VecBatch(OperatorUtils.createBlankVectors(omniTypes, pendingPositions),
                pendingPositions);
        OperatorUtils.merge(batch, pendingPages);
        VecBatchToPageIterator iterator = new VecBatchToPageIterator(ImmutableList.of(batch).iterator());
        Page page = iterator.next();
        pages.add(page);
        // Resetting the counters keeps the next batch's limit checks independent of this one.
        clearPending();
    }

    private void clearPending()
    {
        pendingPages.clear();
        pendingBytes = 0;
        pendingRetainedBytes = 0;
        pendingPositions = 0;
    }

    @Override
    public Optional<Page> getOutput()
            throws IOException, InterruptedException
    {
        if (state == Operator.OperatorState.FINISHED) {
            return Optional.empty();
        }
        // The page source is opened on the first call, not in the constructor.
        if (pageSource == null) {
            pageSource = PageSourceBuilder.build(taskSource);
        }
        // Already merged pages are served before any more input is read.
        if (!pages.isEmpty()) {
            return Optional.ofNullable(pages.poll());
        }
        ConnectorSession session = buildConnectorSession();
        while (true) {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException("Interrupted Thread:" + Thread.currentThread().getName());
            }
            Optional<Page> input = pageSource.nextPage();
            if (!input.isPresent()) {
                // At end of input the remaining pending pages are flushed, so rows below the
                // limits are still returned. The FINISHED state makes later calls return empty at
                // once.
                state = Operator.OperatorState.FINISHED;
                flushPages();
                return pages.isEmpty() ? Optional.empty() : Optional.ofNullable(pages.poll());
            }
            scannedPositions += input.get().getPositionCount();
            scannedBytes += input.get().getSizeInBytes();

            Iterator<Optional<Page>> output = omniPageProcessor.process(session, yieldSignal, memoryContext,
                    input.get());
            while (output.hasNext()) {
                Page page = output.next().get();
                // Zero-byte pages are dropped unless the operator has no input types.
                if (page.getSizeInBytes() == 0 && !inputTypes.isEmpty()) {
                    continue;
                }
                appendPage(page);
            }
            // Keeps reading input until a flush has queued a page, since processed pages first
            // wait in the pending list.
            if (!pages.isEmpty()) {
                break;
            }
        }
        return Optional.ofNullable(pages.poll());
    }

    @Override
    public void close()
    {
        // The processor is closed first to release its native operator. Pending and queued pages
        // are then freed before the superclass closes the page source.
        omniPageProcessor.close();
        if (!pendingPages.isEmpty()) {
            Iterator<Page> it = pendingPages.iterator();
            while (it.hasNext()) {
                Page page = it.next();
                BlockUtils.freePage(page);
            }
        }
        while (!pages.isEmpty()) {
            Page page = pages.poll();
            if (page != null) {
                BlockUtils.freePage(page);
            }
        }
        closed = true;
        try {
            super.close();
        } catch (IOException e) {
            // An IOException from closing the source is rethrown unchecked as OmniDataException.
            throw new OmniDataException("Close page source failed : " + e.getMessage());
        }
    }

    public boolean isClosed()
    {
        return this.closed;
    }
}
