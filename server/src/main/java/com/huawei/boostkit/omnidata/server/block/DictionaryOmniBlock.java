/*
 * Presents a dictionary vector as the engine's dictionary block. The vector's dictionary is turned
 * into a block through OperatorUtils.toBlocks, and its ids are copied into an int array. The
 * vector itself is kept so getValues returns it and close releases it.
 */
package com.huawei.boostkit.omnidata.server.block;

import com.huawei.boostkit.omnidata.util.OperatorUtils;

import io.prestosql.spi.block.DictionaryBlock;
import io.prestosql.spi.block.DictionaryId;

import nova.hetu.omniruntime.vector.DictionaryVec;
import nova.hetu.omniruntime.vector.Vec;

/**
 * A dictionary block over a dictionary vector: its dictionary is a block over the vector's
 * dictionary, and its ids are the vector's ids.
 */
public class DictionaryOmniBlock<T>
        extends DictionaryBlock<T> {
    private final DictionaryVec values;

    public DictionaryOmniBlock(DictionaryVec values, boolean dictionaryIsCompacted, DictionaryId dictionaryId) {
        // toBlocks takes an array, so the single dictionary vector is wrapped in one and the only
        // block that comes back is taken at index 0.
        super(values.getSize(), OperatorUtils.toBlocks(new Vec[]{values.getDictionary()},
                values.getDictionary().getSize())[0], ids(values), dictionaryIsCompacted, dictionaryId);
        this.values = values;
    }

    private static int[] ids(DictionaryVec values) {
        // One id per position is copied, so a vector of size 0 gives an empty id array.
        int[] ids = new int[values.getSize()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = values.getId(i);
        }
        return ids;
    }

    @Override
    public Object getValues() {
        return values;
    }

    @Override
    public boolean isExtensionBlock() {
        return true;
    }

    @Override
    public void close() {
        values.close();
    }
}
