/*
 * Holds one column's bloom-filter bitset, read from a Parquet file, and answers membership checks
 * by hash. A caller first hashes the value with the hash method for its type, which runs xxHash64
 * over the value's little-endian bytes. The result then goes to findHash, where false proves the
 * value is absent and true may be a false positive.
 */
package com.huawei.boostkit.omnidata.server.pagesource.parquet.bloomfilter;

import io.airlift.slice.Slice;
import io.airlift.slice.Slices;
import io.airlift.slice.XxHash64;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.apache.parquet.io.api.Binary;

/**
 * Parquet's split-block bloom filter: blocks of eight 32-bit words, values hashed with xxHash64
 * of their plain little-endian encoding.
 */
public class BloomFilter2 {
    /**
     * Eight 32-bit words, four bytes each, make up a block.
     */
    private static final int BYTES_PER_BLOCK = 32;

    /**
     * One salt for each of the eight words in a block.
     */
    private static final int[] SALT = {0x47b6137b, 0x44974d91, 0x8824ad5b, 0xa2b7289d, 0x705495c7, 0x2df1424b,
        0x9efc4947, 0x5c6bfb31};

    private final ByteBuffer bitset;

    private final int numBlocks;

    public BloomFilter2(byte[] bitset) {
        this.bitset = ByteBuffer.wrap(bitset).order(ByteOrder.LITTLE_ENDIAN);
        // Bytes past the last whole block are ignored; for example, 100 bytes give 3 blocks.
        this.numBlocks = bitset.length / BYTES_PER_BLOCK;
    }

    /**
     * Whether a value with this hash may be in the set; false means it is not.
     */
    public boolean findHash(long hash) {
        // An empty bitset cannot rule anything out, so every hash may match.
        if (numBlocks == 0) {
            return true;
        }
        // Scales the upper 32 hash bits into the range [0, numBlocks). For example, with 4 blocks,
        // upper bits 0x80000000 give block 2.
        long block = ((hash >>> 32) * numBlocks) >>> 32;
        // The lower 32 bits choose which bit to test in each word.
        int key = (int) hash;
        for (int i = 0; i < SALT.length; i++) {
            // The top five bits of key times salt, taken modulo 2^32, pick one of the 32 bits in
            // word i.
            int mask = 1 << ((key * SALT[i]) >>> 27);
            // Word i of the block is at byte block*32 + i*4. All eight chosen bits must be set, so
            // a single clear bit proves absence.
            if ((bitset.getInt((int) (block * BYTES_PER_BLOCK + i * Integer.BYTES)) & mask) == 0) {
                return false;
            }
        }
        return true;
    }

    public long hash(int value) {
        Slice slice = Slices.allocate(Integer.BYTES);
        // Slice writes the int in little-endian order, the byte order the filter's hashes are
        // defined on.
        slice.setInt(0, value);
        return XxHash64.hash(slice);
    }

    public long hashLong(long value) {
        Slice slice = Slices.allocate(Long.BYTES);
        slice.setLong(0, value);
        return XxHash64.hash(slice);
    }

    public long hash(double value) {
        // doubleToLongBits gives every NaN the same bits, so all NaNs hash alike.
        return hashLong(Double.doubleToLongBits(value));
    }

    public long hash(float value) {
        // Floats are hashed as their four-byte int bits, with NaNs collapsed by floatToIntBits.
        return hash(Float.floatToIntBits(value));
    }

    public long hash(Binary value) {
        // A binary value is hashed over its raw bytes, with no length prefix.
        return XxHash64.hash(Slices.wrappedBuffer(value.getBytes()));
    }
}
