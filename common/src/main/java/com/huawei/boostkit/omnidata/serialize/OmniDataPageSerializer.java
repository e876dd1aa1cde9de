/*
 * FST custom serializer for OmniDataSerializedPage with a fixed field order: an int payload
 * length, the payload bytes, one codec-marker byte, then four ints (position count, uncompressed
 * size, scanned position count, scanned size). instantiate reads the fields back in exactly that
 * order, so the two methods must always change together. Page metadata is not written and comes
 * back as null.
 */
package com.huawei.boostkit.omnidata.serialize;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.nustaq.serialization.FSTBasicObjectSerializer;
import org.nustaq.serialization.FSTClazzInfo;
import org.nustaq.serialization.FSTObjectInput;
import org.nustaq.serialization.FSTObjectOutput;

/**
 * serializing and deserializing interface.
 */
public class OmniDataPageSerializer extends FSTBasicObjectSerializer {
    /**
     * Caps the temporary buffer so that a large declared length does not allocate its full size up
     * front. Memory grows only as bytes actually arrive.
     */
    private static final int READ_CHUNK_SIZE = 8192;

    @Override
    public void writeObject(final FSTObjectOutput out,
                            final Object toWrite,
                            final FSTClazzInfo clzInfo,
                            final FSTClazzInfo.FSTFieldInfo referencedBy,
                            final int streamPosition)
            throws IOException {
        if (toWrite instanceof OmniDataSerializedPage) {
            OmniDataSerializedPage page = (OmniDataSerializedPage) toWrite;
            byte[] value = page.getSliceArray();
            // output serialized page
            out.writeInt(value.length);
            // Raw bytes with no framing of their own; the length written just before tells the
            // reader where the payload ends.
            out.write(value);
            out.writeByte(page.getPageCodecMarkers());
            out.writeInt(page.getPositionCount());
            out.writeInt(page.getUncompressedSizeInBytes());
            out.writeInt(page.getScannedPositionCount());
            out.writeInt(page.getScannedSizeInBytes());
        }
    }

    @Override
    public Object instantiate(final Class objectClass,
                              final FSTObjectInput in,
                              final FSTClazzInfo serializationInfo,
                              final FSTClazzInfo.FSTFieldInfo referencedBy,
                              final int streamPosition)
            throws Exception {
        // read serializedPage
        int valueSize = in.readInt();
        byte[] value = readSliceBytes(in, valueSize);

        byte pageCodecMarker = in.readByte();
        int positionCount = in.readInt();
        int uncompressedSizeInBytes = in.readInt();
        int scannedPositionCount = in.readInt();
        int scannedSizeInBytes = in.readInt();

        // The stream carries no page metadata, so null is passed in its place.
        return new OmniDataSerializedPage(value, pageCodecMarker, positionCount,
                uncompressedSizeInBytes, null, scannedPositionCount, scannedSizeInBytes);
    }

    /**
     * Reads exactly size bytes in pieces of at most 8192. For example, a size of 20000 reads 8192,
     * 8192 and then 3616 bytes. A size of 0 skips the loop and returns an empty array, and a
     * negative size throws IOException.
     */
    private static byte[] readSliceBytes(final FSTObjectInput in, final int size) throws IOException {
        if (size < 0) {
            throw new IOException("Invalid serialized page length: " + size);
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(size, READ_CHUNK_SIZE));
        byte[] chunk = new byte[Math.min(size, READ_CHUNK_SIZE)];
        int remaining = size;
        while (remaining > 0) {
            // readFully reads the whole chunk asked for, so remaining shrinks by that length.
            int read = Math.min(remaining, chunk.length);
            in.readFully(chunk, 0, read);
            buffer.write(chunk, 0, read);
            remaining -= read;
        }
        return buffer.toByteArray();
    }
}
