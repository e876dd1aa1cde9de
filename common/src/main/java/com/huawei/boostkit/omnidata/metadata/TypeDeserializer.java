/*
 * Jackson hands the JSON string to _deserialize, which parses it into a type signature and asks
 * the type manager for the matching type. A Type is therefore read from its signature text and
 * resolves only if the manager knows that type.
 */
package com.huawei.boostkit.omnidata.metadata;

import static io.prestosql.spi.type.TypeSignature.parseTypeSignature;

import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.FromStringDeserializer;

import io.prestosql.spi.type.Type;
import io.prestosql.spi.type.TypeManager;

/**
 * Reads a type from its signature text, such as "decimal(10,2)".
 */
public class TypeDeserializer extends FromStringDeserializer<Type> {
    private final TypeManager typeManager;

    public TypeDeserializer(TypeManager typeManager) {
        super(Type.class);
        this.typeManager = typeManager;
    }

    @Override
    protected Type _deserialize(String value, DeserializationContext context) {
        return typeManager.getType(parseTypeSignature(value));
    }
}
