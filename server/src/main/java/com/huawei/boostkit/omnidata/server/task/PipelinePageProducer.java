/*
 * Serves a read task's pages by pushing data through a chain of operators built from the task
 * predicate. With an aggregation or limit, the chain is a filter/project stage followed by an
 * aggregation stage and a limit stage when present; otherwise it is a single filter/project stage,
 * native when config and verifier allow. getNextPage asks processOperators for the next page the
 * last operator produces. When that operator finishes, the producer marks itself finished, closes
 * every operator and returns end-of-stream. Each page goes out wrapped with the scan row and byte
 * totals read from the filter/project stage.
 */
package com.huawei.boostkit.omnidata.server.task;

import com.huawei.boostkit.omnidata.exception.OmniDataException;
import com.huawei.boostkit.omnidata.model.Predicate;
import com.huawei.boostkit.omnidata.serialize.OmniDataBlockEncodingSerde;
import com.huawei.boostkit.omnidata.serialize.OmniDataSerializedPage;
import com.huawei.boostkit.omnidata.server.context.ServerContext;
import com.huawei.boostkit.omnidata.server.operator.AggregationOperatorFactory;
import com.huawei.boostkit.omnidata.server.operator.LimitOperator;
import com.huawei.boostkit.omnidata.server.operator.Operator;
import com.huawei.boostkit.omnidata.server.operator.filterandproject.FilterProjectOperator;
import com.huawei.boostkit.omnidata.server.operator.filterandproject.ScanFilterAndProjectionOmniOperator;
import com.huawei.boostkit.omnidata.util.BlockUtils;
import com.huawei.boostkit.omnidata.util.OmniOperatorVerifier;
import com.huawei.boostkit.omnidata.util.OperatorUtils;
import com.huawei.boostkit.omnidata.util.PageUtil;

import io.hetu.core.transport.execution.buffer.PagesSerde;
import io.hetu.core.transport.execution.buffer.PagesSerdeFactory;
import io.hetu.core.transport.execution.buffer.SerializedPage;
import io.prestosql.spi.Page;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * pipeline page producer
 */
public class PipelinePageProducer implements PageProducer {
    private static final Logger log = LoggerFactory.getLogger(PipelinePageProducer.class);
    /**
     * Set once processOperators reports no more output; after that getNextPage returns
     * end-of-stream without touching the operators.
     */
    private final AtomicBoolean finished = new AtomicBoolean(false);

    /**
     * Pages flow from index i to i + 1. Index 0 is always a filter/project stage, and the
     * constructor always adds at least one operator.
     */
    private final List<Operator> operators;
    private final PagesSerde pagesSerde;
    /**
     * Running totals copied from the filter/project stage on each pass. They are attached to every
     * page returned, including the first end-of-stream page.
     */
    private int scannedPositions;
    private int scannedBytes;
    /**
     * True only when the native combined operator was chosen. processOperators then serializes a
     * heap copy and frees the native page.
     */
    private boolean useOmniVector = false;

    public PipelinePageProducer(SourceHolder sourceHolder) {
        operators = new ArrayList<>();
        Objects.requireNonNull(sourceHolder);
        Predicate predicate = sourceHolder.getSource().getPredicate();

        // For example, limit 10 with no aggregation gives [FilterProject(true), Limit(10)], and an
        // aggregation with no limit gives [FilterProject(false), aggregation stage].
        if (predicate.getAggregations().isPresent() || predicate.getLimit().isPresent()) {
            operators.add(new FilterProjectOperator(sourceHolder,
                    !predicate.getAggregations().isPresent()));
            // The factory may return empty, in which case no aggregation stage is added.
            AggregationOperatorFactory.createOperator(sourceHolder.getSource()).ifPresent(operators::add);
            OptionalLong limit = predicate.getLimit();
            if (limit.isPresent()) {
                operators.add(new LimitOperator(limit.getAsLong()));
            }
        } else {
            FilterProjectOperator operator;
            // Both the server setting and the predicate check must pass; otherwise the plain Java
            // filter/project operator is used.
            if (ServerContext.getConfig().isOmniOperatorCombineEnabled() && OmniOperatorVerifier.checkSupportNative(predicate)) {
                operator = new ScanFilterAndProjectionOmniOperator(sourceHolder, true);
                useOmniVector = true;
            } else {
                operator = new FilterProjectOperator(sourceHolder, true);
            }
            operators.add(operator);
        }
        // Built once per producer and reused for every page; compression follows the server-wide
        // setting.
        pagesSerde = new PagesSerdeFactory(new OmniDataBlockEncodingSerde(),
                ServerContext.isCompressionEnabled()).createPagesSerde();

    }

    @Override
    public SerializedPage getNextPage() throws IOException, InterruptedException {
        // Later calls return the bare end-of-stream page, without the scan totals that the first
        // one carries.
        if (isFinished()) {
            return PageUtil.EOS;
        }

        Optional<SerializedPage> serializedPageOptional = processOperators();
        SerializedPage serializedPage;
        // Empty means the chain is done, or serialization gave null. The flag is set before close
        // so any later call returns end-of-stream directly.
        if (!serializedPageOptional.isPresent()) {
            finished.set(true);
            serializedPage = PageUtil.EOS;
            close();
        } else {
            serializedPage = serializedPageOptional.get();
        }
        return new OmniDataSerializedPage(serializedPage, scannedPositions, scannedBytes);
    }

    @Override
    public boolean isFinished() {
        return finished.get();
    }

    @Override
    public void close() {
        // Every operator is closed, so a task that ends before its source does leaves no file open.
        // The isClosed check lets close run after end-of-stream and again from the task manager
        // without closing a native scan operator twice.
        for (Operator operator : operators) {
            if (operator instanceof ScanFilterAndProjectionOmniOperator) {
                ScanFilterAndProjectionOmniOperator omniOperator = (ScanFilterAndProjectionOmniOperator)operator;
                if (!omniOperator.isClosed()) {
                    omniOperator.close();
                }
            } else {
                try {
                    operator.close();
                } catch (IOException e) {
                    // close() declares no checked exception, so an IOException is rethrown
                    // unchecked with only its message.
                    throw new OmniDataException("Close operator failed : " + e.getMessage());
                }
            }
        }
    }

    /**
     * Walks the chain repeatedly until the last operator yields a non-empty page or has finished,
     * so a single call may make many passes when early stages produce nothing.
     */
    Optional<SerializedPage> processOperators() throws IOException, InterruptedException {
        Optional<Page> current;
        Operator currentOperator;
        Optional<Operator> nextOperator;
        Page page;

        // get(finalOperatorIdx) is valid because the constructor always adds at least one
        // operator.
        int operatorsCount = operators.size();
        int finalOperatorIdx = operatorsCount - 1;
        Operator finalOperator = operators.get(finalOperatorIdx);
        while (true) {
            for (int i = 0; i < operatorsCount; i++) {
                // isInterrupted leaves the flag set. An interrupt from the task manager's timeout
                // or group deletion ends the loop here with InterruptedException.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException("Interrupted Thread:" + Thread.currentThread().getName());
                }
                // Checked before every step, so once the last operator is finished the caller gets
                // empty, meaning end of stream.
                if (finalOperator.isFinished()) {
                    return Optional.empty();
                }

                currentOperator = operators.get(i);
                nextOperator = i == finalOperatorIdx ? Optional.empty() :
                        Optional.of(operators.get(i + 1));
                current = Optional.empty();

                // Output is pulled only when the next stage wants input, or when this is the last
                // stage. For example, a limit that no longer needs input stops the filter/project
                // stage from being read.
                if (!nextOperator.isPresent() || nextOperator.get().needsInput()) {
                    current = currentOperator.getOutput();
                }
                if (currentOperator instanceof FilterProjectOperator) {
                    scannedPositions = ((FilterProjectOperator) currentOperator).getScannedPositionCount();
                    scannedBytes = ((FilterProjectOperator) currentOperator).getScannedSizeInBytes();
                }

                if (nextOperator.isPresent()) {
                    // Pages with zero positions are dropped instead of forwarded.
                    if (current.isPresent() && current.get().getPositionCount() != 0) {
                        nextOperator.get().addInput(current.get());
                    }

                    // Passes end-of-input downstream so a later stage, such as an aggregation, can
                    // emit its result once its input is done.
                    if (currentOperator.isFinished()) {
                        nextOperator.get().finish();
                    }
                }

                // Only non-empty output of the last stage leaves the loop; anything else starts
                // the next step or another pass.
                if (i == finalOperatorIdx && current.isPresent() && current.get().getPositionCount() != 0) {
                    page = current.get();
                    if (useOmniVector) {
                        // Serialize an on-heap copy, then free the native page
                        Page onHeapPage = OperatorUtils.transferToOnHeapPage(page);
                        Optional<SerializedPage> pageSerialized = Optional.ofNullable(pagesSerde.serialize(onHeapPage));
                        log.debug("OmniRuntime PushDown: OmniVector serialize to serializedPage");
                        BlockUtils.freePage(page);
                        return pageSerialized;
                    } else {
                        // A null serialization becomes empty, which getNextPage treats as end of
                        // stream.
                        return Optional.ofNullable(pagesSerde.serialize(page));
                    }
                }
            }
        }
    }
}
