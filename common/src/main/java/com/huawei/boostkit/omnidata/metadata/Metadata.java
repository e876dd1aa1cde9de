package com.huawei.boostkit.omnidata.metadata;

import io.prestosql.metadata.MetadataManager;

/**
 * Gives access to the one openLooKeng metadata (types and functions) shared by the process.
 */
public class Metadata {
    private static io.prestosql.metadata.Metadata shared;

    public io.prestosql.metadata.Metadata getMetadata() {
        return getSharedMetadata();
    }

    /**
     * Created on first use, so a process that never resolves a type does not build it.
     */
    public static synchronized io.prestosql.metadata.Metadata getSharedMetadata() {
        if (shared == null) {
            shared = MetadataManager.createTestMetadataManager();
        }
        return shared;
    }
}
