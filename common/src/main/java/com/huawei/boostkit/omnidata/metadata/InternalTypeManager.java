/*
 * Implements TypeManager by passing every call unchanged to the FunctionAndTypeManager of the
 * metadata it holds. It keeps no other state, so each answer is whatever that shared metadata
 * gives at the time of the call.
 */
package com.huawei.boostkit.omnidata.metadata;

import io.prestosql.spi.function.OperatorType;
import io.prestosql.spi.type.ParametricType;
import io.prestosql.spi.type.Type;
import io.prestosql.spi.type.TypeManager;
import io.prestosql.spi.type.TypeSignature;
import io.prestosql.spi.type.TypeSignatureParameter;

import java.lang.invoke.MethodHandle;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

/**
 * Type manager over the shared metadata; the types of loaded plugins resolve too.
 */
public class InternalTypeManager implements TypeManager {
    /**
     * The only reference held; the function and type manager is reached through it on each call.
     */
    private final Metadata metadata;

    public InternalTypeManager(Metadata metadata) {
        this.metadata = metadata;
    }

    /**
     * Fetched anew on every call rather than cached, so each method sees the metadata that
     * getMetadata returns at that moment. With Metadata as shown, that is the process-wide
     * instance, built on the first lookup.
     */
    private TypeManager delegate() {
        return metadata.getMetadata().getFunctionAndTypeManager();
    }

    @Override
    public Type getType(TypeSignature signature) {
        return delegate().getType(signature);
    }

    @Override
    public Type getParameterizedType(String baseTypeName, List<TypeSignatureParameter> typeParameters) {
        return delegate().getParameterizedType(baseTypeName, typeParameters);
    }

    @Override
    public List<Type> getTypes() {
        return delegate().getTypes();
    }

    @Override
    public Collection<ParametricType> getParametricTypes() {
        return delegate().getParametricTypes();
    }

    @Override
    public Optional<Type> getCommonSuperType(Type firstType, Type secondType) {
        return delegate().getCommonSuperType(firstType, secondType);
    }

    @Override
    public boolean canCoerce(Type actualType, Type expectedType) {
        return delegate().canCoerce(actualType, expectedType);
    }

    @Override
    public boolean isTypeOnlyCoercion(Type actualType, Type expectedType) {
        return delegate().isTypeOnlyCoercion(actualType, expectedType);
    }

    @Override
    public Optional<Type> coerceTypeBase(Type sourceType, String resultTypeBase) {
        return delegate().coerceTypeBase(sourceType, resultTypeBase);
    }

    @Override
    public MethodHandle resolveOperator(OperatorType operatorType, List<? extends Type> argumentTypes) {
        return delegate().resolveOperator(operatorType, argumentTypes);
    }
}
