/*
 * Adapts an iterator of vector batches into Presto pages, pulling exactly one batch per next call.
 * Each vector is wrapped in the Omni block matching its concrete vector class. The batch is kept
 * inside the resulting OmniPage, so closing that page, for example through BlockUtils.freePage,
 * also closes the batch. hasNext only delegates to the source iterator, so no batch is read ahead
 * or buffered.
 */
package com.huawei.boostkit.omnidata.util;

import com.huawei.boostkit.omnidata.server.block.ByteArrayOmniBlock;
import com.huawei.boostkit.omnidata.server.block.DictionaryOmniBlock;
import com.huawei.boostkit.omnidata.server.block.DoubleArrayOmniBlock;
import com.huawei.boostkit.omnidata.server.block.Int128ArrayOmniBlock;
import com.huawei.boostkit.omnidata.server.block.IntArrayOmniBlock;
import com.huawei.boostkit.omnidata.server.block.LongArrayOmniBlock;
import com.huawei.boostkit.omnidata.server.block.ShortArrayOmniBlock;
import com.huawei.boostkit.omnidata.server.block.VariableWidthOmniBlock;

import io.prestosql.spi.Page;
import io.prestosql.spi.PrestoException;
import io.prestosql.spi.StandardErrorCode;
import io.prestosql.spi.block.Block;
import io.prestosql.spi.block.DictionaryId;

import java.util.Iterator;

import nova.hetu.omniruntime.vector.BooleanVec;
import nova.hetu.omniruntime.vector.ContainerVec;
import nova.hetu.omniruntime.vector.Decimal128Vec;
import nova.hetu.omniruntime.vector.DictionaryVec;
import nova.hetu.omniruntime.vector.DoubleVec;
import nova.hetu.omniruntime.vector.IntVec;
import nova.hetu.omniruntime.vector.LongVec;
import nova.hetu.omniruntime.vector.ShortVec;
import nova.hetu.omniruntime.vector.VarcharVec;
import nova.hetu.omniruntime.vector.Vec;
import nova.hetu.omniruntime.vector.VecBatch;

/**
 * convert VecBatch to Page iterator
 *
 */
public class VecBatchToPageIterator implements Iterator<Page> {
    private final Iterator<VecBatch> vecBatches;

    public VecBatchToPageIterator(Iterator<VecBatch> vecBatches) {
        this.vecBatches = vecBatches;
    }

    @Override
    public boolean hasNext() {
        return vecBatches.hasNext();
    }

    @Override
    public Page next() {
        // When the source is exhausted this throws whatever the source iterator throws.
        VecBatch vecBatch = vecBatches.next();
        // The batch row count becomes the position count of the page and of each fixed-width or
        // varchar block; row and dictionary blocks are built without it.
        int counts = vecBatch.getRowCount();
        Vec[] vecs = vecBatch.getVectors();

        Block[] blocks = new Block[vecs.length];
        for (int idx = 0; idx < vecs.length; idx++) {
            // Block idx always wraps vector idx, so the page keeps the batch's column order.
            if (vecs[idx] instanceof DoubleVec) {
                blocks[idx] = new DoubleArrayOmniBlock(counts, (DoubleVec) vecs[idx]);
            } else if (vecs[idx] instanceof BooleanVec) {
                blocks[idx] = new ByteArrayOmniBlock(counts, (BooleanVec) vecs[idx]);
            } else if (vecs[idx] instanceof ShortVec) {
                blocks[idx] = new ShortArrayOmniBlock(counts, (ShortVec) vecs[idx]);
            } else if (vecs[idx] instanceof LongVec) {
                blocks[idx] = new LongArrayOmniBlock(counts, (LongVec) vecs[idx]);
            } else if (vecs[idx] instanceof IntVec) {
                blocks[idx] = new IntArrayOmniBlock(counts, (IntVec) vecs[idx]);
            } else if (vecs[idx] instanceof VarcharVec) {
                blocks[idx] = new VariableWidthOmniBlock(counts, (VarcharVec) vecs[idx]);
            } else if (vecs[idx] instanceof Decimal128Vec) {
                blocks[idx] = new Int128ArrayOmniBlock(counts, (Decimal128Vec) vecs[idx]);
            } else if (vecs[idx] instanceof ContainerVec) {
                blocks[idx] = OperatorUtils.buildRowOmniBlock((ContainerVec) vecs[idx]);
            } else if (vecs[idx] instanceof DictionaryVec) {
                DictionaryVec dictionaryVec = (DictionaryVec) vecs[idx];
                // Each dictionary block gets a newly generated random DictionaryId, so no two
                // blocks built here carry the same id.
                blocks[idx] = new DictionaryOmniBlock<>(dictionaryVec, false, DictionaryId.randomDictionaryId());
            } else {
                // On an unknown vector type the batch's vectors are released and the batch is
                // closed before throwing, because no OmniPage is created to own it; blocks already
                // built for earlier columns are simply dropped.
                vecBatch.releaseAllVectors();
                vecBatch.close();
                throw new PrestoException(StandardErrorCode.NOT_SUPPORTED, "Unsupported vector type " +
                        vecs[idx]);
            }
        }
        // The page takes over the batch; whoever consumes the page must close it, for example
        // through BlockUtils.freePage, to release the batch.
        return new OmniPage(counts, vecBatch, blocks);
    }
}
