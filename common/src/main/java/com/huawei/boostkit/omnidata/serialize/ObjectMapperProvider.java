/*
 * Builds Jackson ObjectMapper instances set up for this engine's wire types. The constructor
 * assembles one set of modules: JDK 8 Optional, Guava, java.time and parameter names, plus a
 * custom module that turns Block into base64 text through OmniDataBlockJsonSerde and reads Type
 * through TypeDeserializer, plus Joda when it can be loaded. Each get() call makes a new mapper
 * that shares the single JsonFactory and registers that same module set. Mappers from get() see
 * only explicitly annotated members, skip unknown JSON properties and leave absent values out of
 * their output.
 */
package com.huawei.boostkit.omnidata.serialize;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.datatype.guava.GuavaModule;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;
import com.huawei.boostkit.omnidata.metadata.InternalTypeManager;
import com.huawei.boostkit.omnidata.metadata.Metadata;
import com.huawei.boostkit.omnidata.metadata.TypeDeserializer;

import io.prestosql.spi.block.Block;
import io.prestosql.spi.type.Type;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * objectMapper provider.
 */
public class ObjectMapperProvider {
    private static final Logger logger = LoggerFactory.getLogger(ObjectMapperProvider.class);

    /**
     * Created once and shared by every mapper that get() returns.
     */
    private final JsonFactory jsonFactory;
    /**
     * Filled only in the constructor and read on every get() call. HashSet iteration order is not
     * defined, so the order in which modules are registered is not fixed either.
     */
    private final Set<Module> modules = new HashSet<>();

    public ObjectMapperProvider() {
        this.jsonFactory = new JsonFactory();

        modules.add(new Jdk8Module());
        modules.add(new GuavaModule());
        modules.add(new JavaTimeModule());
        modules.add(new ParameterNamesModule());

        // Both directions for Block sit in one module, so a block written by one mapper from this
        // provider reads back in another. Type gets only a deserializer here.
        SimpleModule module = new SimpleModule();
        module.addSerializer(Block.class, new OmniDataBlockJsonSerde.Serializer(new OmniDataBlockEncodingSerde()));
        module.addDeserializer(Block.class, new OmniDataBlockJsonSerde.Deserializer(new OmniDataBlockEncodingSerde()));
        module.addDeserializer(Type.class, new TypeDeserializer(new InternalTypeManager(new Metadata())));
        modules.add(module);

        // If Joda-Time is absent, loadClass throws ClassNotFoundException; construction still
        // finishes with a warning, and the mappers simply have no Joda support.
        try {
            // register the Joda module only when Joda-Time is on the classpath
            getClass().getClassLoader().loadClass("org.joda.time.DateTime");
            modules.add(new JodaModule());
        } catch (ClassNotFoundException e) {
            logger.warn("Can't find class org.joda.time.DateTime.");
        }
    }

    /**
     * Returns a new mapper on every call, so changing settings on one mapper leaves the others
     * untouched.
     */
    public ObjectMapper get() {
        ObjectMapper objectMapper = new ObjectMapper(jsonFactory);
        // With this off, extra fields in the input are ignored instead of failing the whole read.
        objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        // With this off, a value such as 1.5 for an int property is rejected instead of being
        // truncated to 1.
        objectMapper.disable(DeserializationFeature.ACCEPT_FLOAT_AS_INT);

        // java.time and Joda values are written as ISO-8601 text, not as numeric timestamps.
        objectMapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

        // The value rule NON_ABSENT drops null and empty-Optional properties from output. The
        // content rule ALWAYS still writes null entries inside maps and reference types.
        objectMapper.setDefaultPropertyInclusion(JsonInclude.Value.construct(JsonInclude.Include.NON_ABSENT,
                JsonInclude.Include.ALWAYS));

        // Turn off auto-detection so only explicitly annotated members are used
        objectMapper.disable(
                MapperFeature.AUTO_DETECT_GETTERS,
                MapperFeature.AUTO_DETECT_SETTERS,
                MapperFeature.AUTO_DETECT_CREATORS,
                MapperFeature.AUTO_DETECT_FIELDS,
                MapperFeature.USE_GETTERS_AS_SETTERS,
                MapperFeature.AUTO_DETECT_IS_GETTERS,
                MapperFeature.ALLOW_FINAL_FIELDS_AS_MUTATORS,
                MapperFeature.CAN_OVERRIDE_ACCESS_MODIFIERS,
                MapperFeature.INFER_PROPERTY_MUTATORS);

        for (Module module : modules) {
            objectMapper.registerModule(module);
        }

        return objectMapper;
    }
}
