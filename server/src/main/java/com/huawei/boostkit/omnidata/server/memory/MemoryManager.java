package com.huawei.boostkit.omnidata.server.memory;

import nova.hetu.omniruntime.vector.Vec;

/**
 * Bounds the memory the vector engine may allocate.
 */
public final class MemoryManager {
    private MemoryManager() {
    }

    /**
     * Sets the vector engine's global limit to the memory this JVM may use.
     */
    public static void setGlobalMemoryLimit() {
        Vec.setGlobalMemoryLimit(Runtime.getRuntime().maxMemory());
    }
}
