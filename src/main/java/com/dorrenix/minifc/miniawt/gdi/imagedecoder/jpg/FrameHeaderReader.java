/*
 * Reads a JPEG start-of-frame segment for JpegDecoder: it takes the height and width, hands the
 * height to JpegDecoder.setTotalSize, and records each component's sampling factors and
 * quantTableId in an array indexed by component id.
 */
package com.dorrenix.minifc.miniawt.gdi.imagedecoder.jpg;

import java.io.IOException;
import java.io.InputStream;

final class FrameHeaderReader {

    int width;
    int height;
    FrameComponent[] components; //[component id 0-255]
    private final JpegDecoder decoder;

    public FrameHeaderReader(JpegDecoder decoder) {
        this.decoder = decoder;
    }

    // read the start of frame header: length, precision, size and the components
    final int readFrameHeader(InputStream inStream) throws IOException {
        // The segment length is read and discarded, since the fields that follow are read in a
        // fixed order.
        JpegDecoder.readSegmentLength(inStream);
        JpegDecoder.readByte(inStream); //sample precision, always 8 in baseline
        height = JpegDecoder.readSegmentLength(inStream); // consumes 2 bytes
        width = JpegDecoder.readSegmentLength(inStream);
        JpegDecoder.setTotalSize(decoder, height);

        int componentCount = JpegDecoder.readByte(inStream);
        // With 256 slots any one-byte id indexes directly; ids not in the frame stay null.
        components = new FrameComponent[256];
        for (int i = 0; i < componentCount; ++i) {
            int componentId = JpegDecoder.readByte(inStream);
            int sampling = JpegDecoder.readByte(inStream);
            FrameComponent component = new FrameComponent();
            // The high nibble is horizontal and the low nibble vertical: 0x21 gives 2 and 1.
            component.horizontalSampling = sampling >> 4;
            component.verticalSampling = sampling & 0x0F;
            component.quantTableId = JpegDecoder.readByte(inStream);
            components[componentId & 0xFF] = component;
        }
        return 1;
    }

}
