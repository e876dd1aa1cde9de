/*
 * Lets Jackson carry a Block as a single JSON string. The serializer writes the block to binary
 * through BlockSerdeUtil and the given BlockEncodingSerde, then base64-encodes the bytes; the
 * deserializer decodes the base64 and reads the block back. Both sides need BlockEncodingSerde
 * instances with matching encoding tables, which ObjectMapperProvider gets by giving each side a
 * new OmniDataBlockEncodingSerde.
 */
package com.huawei.boostkit.omnidata.serialize;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import io.airlift.slice.DynamicSliceOutput;
import io.airlift.slice.SliceOutput;
import io.airlift.slice.Slices;
import io.hetu.core.transport.block.BlockSerdeUtil;
import io.prestosql.spi.block.Block;
import io.prestosql.spi.block.BlockEncodingSerde;

import java.io.IOException;
import java.util.Base64;
import java.util.Objects;

/**
 * json serializing and deserializing interface.
 */
public final class OmniDataBlockJsonSerde {
    /**
     * Only holds the nested classes and is never instantiated.
     */
    private OmniDataBlockJsonSerde() {
    }

    /**
     * Serializer.
     */
    public static class Serializer extends JsonSerializer<Block> {
        /**
         * Only a starting size; DynamicSliceOutput grows as needed, so large blocks still fit.
         */
        private static final int INITIAL_CAPACITY = 64;
        private final BlockEncodingSerde blockEncodingSerde;

        public Serializer(final BlockEncodingSerde blockEncodingSerde) {
            this.blockEncodingSerde = Objects.requireNonNull(blockEncodingSerde, "blockEncodingSerde is required");
        }

        @Override
        public void serialize(final Block value, final JsonGenerator gen, final SerializerProvider serializers)
                throws IOException {
            SliceOutput output = new DynamicSliceOutput(INITIAL_CAPACITY);
            BlockSerdeUtil.writeBlock(blockEncodingSerde, output, value);

            // slice() covers only the bytes actually written, so no unused capacity ends up in the
            // base64 text.
            String encoded = Base64.getEncoder().encodeToString(output.slice().getBytes());
            gen.writeString(encoded);
        }
    }

    /**
     * Deserializer.
     */
    public static class Deserializer extends JsonDeserializer<Block> {
        private final BlockEncodingSerde blockEncodingSerde;

        public Deserializer(final BlockEncodingSerde blockEncodingSerde) {
            this.blockEncodingSerde = Objects.requireNonNull(blockEncodingSerde, "blockEncodingSerde is null");
        }

        @Override
        public Block deserialize(final JsonParser p, final DeserializationContext ctxt)
                throws IOException {
            // getText() returns the current string token. The basic decoder throws
            // IllegalArgumentException on characters outside the base64 alphabet.
            byte[] decoded = Base64.getDecoder().decode(p.getText());
            // wrappedBuffer gives a view over the decoded array without copying it.
            return BlockSerdeUtil.readBlock(blockEncodingSerde, Slices.wrappedBuffer(decoded));
        }
    }
}
