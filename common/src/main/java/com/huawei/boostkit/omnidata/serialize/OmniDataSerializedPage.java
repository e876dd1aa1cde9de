/*
 * A SerializedPage extended with two scan statistics, a scanned position count and a scanned size
 * in bytes, carried alongside the page. It can be built from an existing page plus the two counts,
 * or by Jackson through the annotated constructor. getSerializedPage turns it back into a plain
 * SerializedPage.
 */
package com.huawei.boostkit.omnidata.serialize;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.hetu.core.transport.execution.buffer.SerializedPage;

import java.util.Properties;

/**
 * serializedPage.
 */
public class OmniDataSerializedPage extends SerializedPage {
    private final int scannedPositionCount;

    private final int scannedSizeInBytes;

    /**
     * Takes every field from the given page, including its metadata, and adds the two scan counts.
     */
    public OmniDataSerializedPage(SerializedPage serializedPage, int scannedPositionCount, int scannedSizeInBytes) {
        this(serializedPage.getSliceArray(),
                serializedPage.getPageCodecMarkers(),
                serializedPage.getPositionCount(),
                serializedPage.getUncompressedSizeInBytes(),
                serializedPage.getPageMetadata(),
                scannedPositionCount,
                scannedSizeInBytes);
    }

    /**
     * Jackson needs this explicit creator because ObjectMapperProvider turns off creator
     * auto-detection. Each parameter is bound by its JsonProperty name, so renaming one changes
     * the JSON it expects.
     */
    @JsonCreator
    public OmniDataSerializedPage(
            @JsonProperty("sliceArray") byte[] sliceArray,
            @JsonProperty("pageCodecMarkers") byte pageCodecMarkers,
            @JsonProperty("positionCount") int positionCount,
            @JsonProperty("uncompressedSizeInBytes") int uncompressedSizeInBytes,
            @JsonProperty("pageMetadata") Properties pageMetadata,
            @JsonProperty("scannedPositionCount") int scannedPositionCount,
            @JsonProperty("scannedSizeInBytes") int scannedSizeInBytes) {
        super(sliceArray, pageCodecMarkers, positionCount, uncompressedSizeInBytes, pageMetadata);

        this.scannedPositionCount = scannedPositionCount;
        this.scannedSizeInBytes = scannedSizeInBytes;
    }

    /**
     * The annotation is required because getter auto-detection is off in ObjectMapperProvider;
     * without it the field would be missing from the JSON.
     */
    @JsonProperty
    public int getScannedPositionCount() {
        return scannedPositionCount;
    }

    @JsonProperty
    public int getScannedSizeInBytes() {
        return scannedSizeInBytes;
    }

    /**
     * Does not pass on the scan counts or the page metadata.
     */
    public SerializedPage getSerializedPage() {
        return new SerializedPage(getSliceArray(), getPageCodecMarkers(), getPositionCount(),
                getUncompressedSizeInBytes());
    }
}
