/*
 * Converts Presto blocks to and from a binary slice format. Each block starts with its encoding
 * name, written as a 4-byte length and UTF-8 bytes, followed by that encoding's own payload. A
 * fixed name-to-encoding table built in the constructor drives both directions: reading looks up
 * the name taken from the input, and writing looks up the name the block reports. The serde passes
 * itself to every encoding, so nested child blocks are read and written back through these same
 * methods.
 */
package com.huawei.boostkit.omnidata.serialize;

import com.google.common.collect.ImmutableMap;

import io.airlift.slice.SliceInput;
import io.airlift.slice.SliceOutput;
import io.prestosql.spi.block.ArrayBlockEncoding;
import io.prestosql.spi.block.Block;
import io.prestosql.spi.block.BlockEncoding;
import io.prestosql.spi.block.BlockEncodingSerde;
import io.prestosql.spi.block.ByteArrayBlockEncoding;
import io.prestosql.spi.block.DictionaryBlockEncoding;
import io.prestosql.spi.block.Int128ArrayBlockEncoding;
import io.prestosql.spi.block.IntArrayBlockEncoding;
import io.prestosql.spi.block.LazyBlockEncoding;
import io.prestosql.spi.block.LongArrayBlockEncoding;
import io.prestosql.spi.block.RowBlockEncoding;
import io.prestosql.spi.block.RunLengthBlockEncoding;
import io.prestosql.spi.block.ShortArrayBlockEncoding;
import io.prestosql.spi.block.SingleRowBlockEncoding;
import io.prestosql.spi.block.VariableWidthBlockEncoding;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;

/**
 * serializing and deserializing interface.
 */
public final class OmniDataBlockEncodingSerde implements BlockEncodingSerde {
    /**
     * Immutable and keyed by the strings that getEncodingName returns and that appear on the wire.
     * Only blocks whose encoding name is listed here can be handled.
     */
    private final Map<String, BlockEncoding> encodingsByName;

    public OmniDataBlockEncodingSerde() {
        this.encodingsByName = ImmutableMap.<String, BlockEncoding>builder()
                .put("VARIABLE_WIDTH", new VariableWidthBlockEncoding())
                .put("BYTE_ARRAY", new ByteArrayBlockEncoding())
                .put("SHORT_ARRAY", new ShortArrayBlockEncoding())
                .put("INT_ARRAY", new IntArrayBlockEncoding())
                .put("LONG_ARRAY", new LongArrayBlockEncoding())
                .put("INT128_ARRAY", new Int128ArrayBlockEncoding())
                .put("DICTIONARY", new DictionaryBlockEncoding())
                .put("ARRAY", new ArrayBlockEncoding())
                .put("ROW", new RowBlockEncoding())
                .put("ROW_ELEMENT", new SingleRowBlockEncoding())
                .put("RLE", new RunLengthBlockEncoding())
                .put("LAZY", new LazyBlockEncoding())
                .build();
    }

    @Override
    public Block<?> readBlock(final SliceInput input) {
        // The name comes first and the payload second, mirroring the order in writeBlock.
        String encodingName = readString(input);
        // Passing this lets the encoding read its child blocks through the same table.
        return encodingsByName.get(encodingName).readBlock(this, input);
    }

    @Override
    public void writeBlock(final SliceOutput output, final Block block) {
        // Follows a chain of replacements: an encoding may offer a different block to write in its
        // place, and the loop repeats until an encoding offers none.
        Block currBlock = block;
        while (true) {
            String encodingName = currBlock.getEncodingName();
            BlockEncoding encoding = encodingsByName.get(encodingName);
            Optional replacementBlock = encoding.replacementBlockForWrite(currBlock);
            if (replacementBlock.isPresent()) {
                currBlock = (Block) replacementBlock.get();
            } else {
                // The name written is the final replacement's encoding name, not the original
                // block's. A reader therefore sees the encoding that actually produced the
                // payload.
                writeString(output, encodingName);
                encoding.writeBlock(this, output, currBlock);
                return;
            }
        }
    }

    /**
     * Checks the length against the bytes left before allocating anything. For example, a length
     * of 10 with 4 bytes available, or any negative length, throws IllegalArgumentException
     * instead of allocating a bad array or reading short.
     */
    private static String readString(SliceInput input) {
        int length = input.readInt();
        if (length < 0 || length > input.available()) {
            throw new IllegalArgumentException("Invalid encoding name length: " + length);
        }
        byte[] bytes = new byte[length];
        input.readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Writes the UTF-8 byte count, not the character count, which is the number readString
     * expects.
     */
    private static void writeString(SliceOutput output, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        output.writeInt(bytes.length);
        output.writeBytes(bytes);
    }
}
