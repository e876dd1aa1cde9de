/*
 * Stand-in for the HAF RPC codec, which cannot be had.
 */
package com.huawei.haf.api.codec;

/**
 * Creates codecs.
 */
public final class CodecFactory {
    private CodecFactory() {
    }

    public static Codec createCodec() {
        return new Codec();
    }
}
