/*
 * A Presto Page that also keeps a VecBatch, reachable through getVecBatch and released by close.
 * One constructor takes a ready batch; the other assembles one from the Vec objects found among
 * the blocks' raw values.
 */
package com.huawei.boostkit.omnidata.util;

import io.prestosql.spi.Page;
import io.prestosql.spi.block.Block;

import java.util.ArrayList;
import java.util.List;

import nova.hetu.omniruntime.vector.Vec;
import nova.hetu.omniruntime.vector.VecBatch;

/**
 * extends presto Page to restore VecBatch
 */
public class OmniPage extends Page {
    private VecBatch vecBatch;

    public OmniPage(int positionCount, VecBatch vecBatch, Block... blocks) {
        super(positionCount, blocks);
        this.vecBatch = vecBatch;
    }

    public OmniPage(Block... blocks) {
        // The first block's position count becomes the page's, so an empty block array throws
        // here.
        super(blocks[0].getPositionCount(), blocks);
        List<Vec> vecs = new ArrayList<>();
        for (Block block : blocks) {
            Object rawData = block.getValues();
            // Blocks whose values are not a Vec are skipped, so the batch may hold fewer vectors
            // than the page has blocks.
            if (rawData instanceof Vec) {
                vecs.add((Vec) rawData);
            }
        }

        this.vecBatch = new VecBatch(vecs);
    }

    public VecBatch getVecBatch() {
        return vecBatch;
    }

    public void close() {
        if (vecBatch != null) {
            vecBatch.close();
        }
    }
}
