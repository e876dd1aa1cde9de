/*
 * Defines two sentinel pages, an empty end-of-stream page and an error page holding a short text
 * slice. It also compares serialized pages by their fields, so a received page can be recognized
 * as the end marker.
 */
package com.huawei.boostkit.omnidata.util;

import io.airlift.slice.Slices;
import io.hetu.core.transport.execution.buffer.PageCodecMarker;
import io.hetu.core.transport.execution.buffer.SerializedPage;

import java.util.Objects;

public class PageUtil {
    public static final SerializedPage EOS = new SerializedPage(Slices.EMPTY_SLICE, PageCodecMarker.MarkerSet.empty(),
            0, 0);
    public static final SerializedPage ERROR_PAGE = new SerializedPage(Slices.utf8Slice("ERR_PAGE"),
            PageCodecMarker.MarkerSet.empty(), 0, "ERR_PAGE".length());

    public static boolean isEos(SerializedPage page) {
        // A null page is not treated as end-of-stream.
        if (page == null) {
            return false;
        }
        return equals(EOS, page);
    }

    /**
     * Compares position count, codec markers, both sizes and the slice hash code, so slice content
     * is matched by hash rather than byte by byte.
     */
    public static boolean equals(SerializedPage page1, SerializedPage page2) {
        if (page1 == page2) {
            return true;
        }
        if (page1 == null || page2 == null) {
            return false;
        }
        return Objects.equals(page1.getPositionCount(), page2.getPositionCount())
                && Objects.equals(page1.getPageCodecMarkers(), page2.getPageCodecMarkers())
                && Objects.equals(page1.getSizeInBytes(), page2.getSizeInBytes())
                && Objects.equals(page1.getUncompressedSizeInBytes(), page2.getUncompressedSizeInBytes())
                && page1.getSlice().hashCode() == page2.getSlice().hashCode();
    }
}
