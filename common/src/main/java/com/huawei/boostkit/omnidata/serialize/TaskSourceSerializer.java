/*
 * FST custom serializer that stores a TaskSource as a JSON string. writeObject converts it with a
 * mapper from ObjectMapperProvider and writes the text with writeStringUTF; instantiate reads the
 * string and parses it back. TaskSource therefore follows that mapper's rules: only annotated
 * members are included, and any Block or Type inside goes through the custom module.
 */
package com.huawei.boostkit.omnidata.serialize;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.boostkit.omnidata.model.TaskSource;

import java.io.IOException;

import org.nustaq.serialization.FSTBasicObjectSerializer;
import org.nustaq.serialization.FSTClazzInfo;
import org.nustaq.serialization.FSTObjectInput;
import org.nustaq.serialization.FSTObjectOutput;

/**
 * Serializer, deserializer for TaskSource.
 */
public class TaskSourceSerializer extends FSTBasicObjectSerializer {
    /**
     * One configured mapper per serializer instance, built when the instance is created and reused
     * for every call.
     */
    private ObjectMapper objectMapper = new ObjectMapperProvider().get();

    @Override
    public void writeObject(final FSTObjectOutput out,
                            final Object toWrite,
                            final FSTClazzInfo clzInfo,
                            final FSTClazzInfo.FSTFieldInfo referencedBy,
                            final int streamPosition)
            throws IOException {
        if (toWrite instanceof TaskSource) {
            TaskSource source = (TaskSource) toWrite;
            String jsonStr = objectMapper.writeValueAsString(source);
            out.writeStringUTF(jsonStr);
        }
    }

    @Override
    public Object instantiate(final Class objectClass,
                              final FSTObjectInput in,
                              final FSTClazzInfo serializationInfo,
                              final FSTClazzInfo.FSTFieldInfo referencedBy,
                              final int streamPosition)
            throws Exception {
        // No separate length is read; the string's own framing from writeStringUTF marks where the
        // JSON ends.
        String jsonStr = in.readStringUTF();
        return objectMapper.readValue(jsonStr, TaskSource.class);
    }
}
