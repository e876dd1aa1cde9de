/*
 * Stand-in for the HAF RPC codec, which cannot be had: an FST configuration with the adapters
 * registered on it.
 */
package com.huawei.haf.api.codec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.nustaq.serialization.FSTBasicObjectSerializer;
import org.nustaq.serialization.FSTConfiguration;
import org.nustaq.serialization.FSTObjectInput;
import org.nustaq.serialization.FSTObjectOutput;

/**
 * Encodes and decodes objects with FST.
 */
public class Codec {
    private final FSTConfiguration configuration = FSTConfiguration.createDefaultConfiguration();

    Codec() {
        configuration.setForceSerializable(true);
    }

    public void registerAdapter(Class<?> clazz, FSTBasicObjectSerializer serializer) {
        configuration.registerSerializer(clazz, serializer, false);
    }

    public ObjectInput getObjectInput(byte[] bytes) {
        return new ObjectInput(new FSTObjectInput(new ByteArrayInputStream(bytes), configuration));
    }

    public ObjectOutput getObjectOutput() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        return new ObjectOutput(new FSTObjectOutput(bytes, configuration), bytes);
    }
}
