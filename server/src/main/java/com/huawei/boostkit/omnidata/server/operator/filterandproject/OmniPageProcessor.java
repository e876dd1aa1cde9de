/*
 * Runs pushed-down filtering or projection on pages through native vector operators. The
 * constructor picks one path. With no filter it creates a projection operator from the
 * OmniProjection factory, and with an OmniPageFilter it borrows that filter's operator.
 * createWorkProcessor turns each page into a VecBatch, loading only the lazy blocks the filter
 * reads. It then either filters the batch or hands it to a one-shot BatchToPageWork that projects
 * it. close releases whichever native operator was set up.
 */
package com.huawei.boostkit.omnidata.server.operator.filterandproject;

import com.google.common.collect.ImmutableList;
import com.huawei.boostkit.omnidata.exception.OmniDataException;
import com.huawei.boostkit.omnidata.util.BlockUtils;
import com.huawei.boostkit.omnidata.util.OperatorUtils;
import com.huawei.boostkit.omnidata.util.VecBatchToPageIterator;

import io.prestosql.memory.context.LocalMemoryContext;
import io.prestosql.operator.DriverYieldSignal;
import io.prestosql.operator.WorkProcessor;
import io.prestosql.operator.project.PageFilter;
import io.prestosql.operator.project.PageProcessor;
import io.prestosql.operator.project.SelectedPositions;
import io.prestosql.spi.Page;
import io.prestosql.spi.block.Block;
import io.prestosql.spi.block.LazyBlock;
import io.prestosql.spi.connector.ConnectorSession;
import io.prestosql.sql.gen.ExpressionProfiler;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;

import javax.annotation.concurrent.NotThreadSafe;

import nova.hetu.omniruntime.operator.OmniOperator;
import nova.hetu.omniruntime.vector.VecBatch;

@NotThreadSafe
public class OmniPageProcessor
        extends PageProcessor
{
    private final OmniProjection projection;
    private Optional<OmniPageFilter.FilterOperator> filterOperator = Optional.empty();
    private Optional<OmniOperator> operator = Optional.empty();

    public OmniPageProcessor(Optional<PageFilter> filter, OmniProjection projections, OptionalInt initialBatchSize, ExpressionProfiler expressionProfiler)
    {
        // Projections are handed to the superclass as an empty list; projecting is done by the
        // native operator built from the OmniProjection.
        super(filter, Collections.emptyList(), initialBatchSize, expressionProfiler);
        this.projection = Objects.requireNonNull(projections, "projection is null");
        if (!filter.isPresent()) {
            // Only this branch creates an operator of its own; in the filter branch the native
            // operator belongs to the OmniPageFilter.
            this.operator = Optional.of(projection.getFactory().createOperator());
        }
        else {
            PageFilter pageFilter = filter.get();
            if (pageFilter instanceof OmniPageFilter) {
                this.filterOperator = Optional.of(((OmniPageFilter) pageFilter).getOperator());
            }
            else {
                this.filterOperator = Optional.empty();
            }
        }
    }

    public void close()
    {
        // Closes whichever of the two operators the constructor set; at most one of them is
        // present.
        filterOperator.ifPresent(OmniPageFilter.FilterOperator::close);
        operator.ifPresent(OmniOperator::close);
    }

    public OmniProjection getProjection()
    {
        return projection;
    }

    public Optional<OmniPageFilter.FilterOperator> getFilterOperator()
    {
        return filterOperator;
    }

    /**
     * Returns a page whose lazy blocks are loaded only for the channels the filter reads, so
     * columns it never inspects stay unloaded. For example, with input channels [0, 2] and lazy
     * blocks at 0 and 1, block 0 is loaded and block 1 is passed on still lazy. Without a filter,
     * or with no input channels, the same page is returned unchanged.
     */
    private Page loadLazyBlocks(Page page)
    {
        if (!filterOperator.isPresent()) {
            return page;
        }

        OmniPageFilter.FilterOperator filterOperator = this.filterOperator.get();
        List<Integer> inputChannels = filterOperator.getFilterConfig().getInputChannels();
        if (inputChannels.isEmpty()) {
            return page;
        }
        Block[] blocks = new Block[page.getBlocks().length];
        for (int i = 0; i < blocks.length; i++) {
            Block block = page.getBlock(i);
            if (block instanceof LazyBlock && inputChannels.contains(i)) {
                blocks[i] = block.getLoadedBlock();
            }
            else {
                blocks[i] = block;
            }
        }
        return new Page(blocks);
    }

    public WorkProcessor<Page> createWorkProcessor(ConnectorSession session, DriverYieldSignal yieldSignal, LocalMemoryContext localMemoryContext, Page page)
    {
        // An empty page is freed here and yields no output, so no VecBatch is built for it.
        if (page.getPositionCount() == 0) {
            BlockUtils.freePage(page);
            return WorkProcessor.of();
        }
        VecBatch batch = OperatorUtils.buildVecBatch(loadLazyBlocks(page), this);
        if (filterOperator.isPresent()) {
            Optional<VecBatch> filterBatch = filterOperator.get().filter(batch);
            if (!filterBatch.isPresent()) {
                // With no filtered batch there is nothing to emit.
                return WorkProcessor.of();
            }
            // Only the first page converted from the filtered batch is emitted.
            VecBatchToPageIterator iterator = new VecBatchToPageIterator(ImmutableList.of(filterBatch.get()).iterator());
            if (iterator.hasNext()) {
                return WorkProcessor.of(iterator.next());
            }
        }
        else {
            // Projection is deferred to a work item that runs when the processor is first
            // advanced, over every row of the batch.
            return WorkProcessor.create(new BatchToPageWork(batch, SelectedPositions.positionsRange(0, batch.getRowCount()), operator.get()));
        }
        return WorkProcessor.of();
    }

    /**
     * One-shot work item. The first process call feeds its batch into the operator and returns the
     * first output page, and every later call reports finished.
     */
    private class BatchToPageWork
            implements WorkProcessor.Process<Page>
    {
        private final VecBatch batch;
        private final SelectedPositions positions;
        private boolean finished;
        private final OmniOperator operator;

        public BatchToPageWork(VecBatch batch, SelectedPositions positions, OmniOperator operator)
        {
            this.operator = operator;
            this.batch = batch;
            this.positions = positions;
            this.finished = false;
        }

        public WorkProcessor.ProcessState<Page> process()
        {
            if (finished) {
                return WorkProcessor.ProcessState.finished();
            }
            operator.addInput(batch);
            VecBatchToPageIterator batchToPageIterator = new VecBatchToPageIterator(operator.getOutput());
            if (batchToPageIterator.hasNext()) {
                Page page =  batchToPageIterator.next();
                finished = true;
                return WorkProcessor.ProcessState.ofResult(page);
            }
            // Reached when the operator gives no output page for the batch.
            throw new OmniDataException("Filter returns empty result");
        }
    }
}
