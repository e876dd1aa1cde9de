package com.huawei.boostkit.omnidata.decode;

import io.hetu.core.transport.execution.buffer.SerializedPage;

/**
 * Turns a result page into the caller's own form; handed in by the library's caller.
 *
 * @param <T> the caller's page type
 */
public interface Deserializer<T> {
    /**
     * deserialize a page
     *
     * @param page serialized page
     * @return the page in the caller's form
     */
    T deserialize(SerializedPage page);
}
