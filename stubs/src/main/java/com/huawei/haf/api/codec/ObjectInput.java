/*
 * Stand-in for the HAF RPC codec, which cannot be had.
 */
package com.huawei.haf.api.codec;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.nustaq.serialization.FSTObjectInput;

/**
 * Reads the objects of one message in order.
 */
public class ObjectInput {
    private final FSTObjectInput input;

    ObjectInput(FSTObjectInput input) {
        this.input = input;
    }

    public Object readObject() {
        try {
            return input.readObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
