/*
 * Stand-in for the HAF RPC codec, which cannot be had.
 */
package com.huawei.haf.api.codec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.nustaq.serialization.FSTObjectOutput;

/**
 * Writes the objects of one message in order.
 */
public class ObjectOutput {
    private final FSTObjectOutput output;

    private final ByteArrayOutputStream bytes;

    ObjectOutput(FSTObjectOutput output, ByteArrayOutputStream bytes) {
        this.output = output;
        this.bytes = bytes;
    }

    public void writeObject(Object object) {
        try {
            output.writeObject(object);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public byte[] flushToBytes() {
        try {
            output.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }
}
