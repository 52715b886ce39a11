package com.dorrenix.minifc.miniawt.gdi.imagedecoder.jpg;

import java.io.IOException;
import java.io.InputStream;

/**
 * Holds four quantization tables in stream order, prescaled for the IDCT. The decoder keeps
 * references to these arrays, so a later table for the same slot changes them in place.
 */
final class QuantTableReader {

    private int[] precision;    // set to 8 or 16 depending on bit precision of quant coeffs
    private int[] tableDefined; //flag set once a quant table has been defined
    int[][] quantTables;
    private int segmentLength;
    private final JpegDecoder decoder;

    // constructor: clear table flags

    public QuantTableReader(JpegDecoder decoder) {
        this.decoder = decoder;

        precision = new int[4];
        tableDefined = new int[4];
        quantTables = new int[4][64];

        tableDefined[0] = 0;
        tableDefined[1] = 0;
        tableDefined[2] = 0;
        tableDefined[3] = 0;
    }

    // read quantization tables
    final int readQuantTables(InputStream inStream) throws IOException {
        int byteData;
        int quantTableSpec;
        int usedBits;

        segmentLength = JpegDecoder.readSegmentLength(inStream); //get marker segment length
        usedBits = 2;  // since 2 bytes have been read already

        // usedBits counts bytes, including the 2 length bytes; each table adds 1 + 64 bytes, or 1
        // + 128 at 16-bit precision.
        while (usedBits < segmentLength) {
            // read quantization table/precision specifier
            quantTableSpec = JpegDecoder.readByte(inStream);
            ++usedBits;

            // get lower four bits of quantization table spec; set tableSlotNumber to 0-3 based on this
            int tableSlotNumber = quantTableSpec & 0x0F;
            if (tableSlotNumber >= quantTables.length) {
                throw new IOException("Invalid quantization table id");
            }

            // extract bit precision (0=8-bit, 1=16-bit) from upper four bits of quantization table spec
            precision[tableSlotNumber] = quantTableSpec;
            precision[tableSlotNumber] = precision[tableSlotNumber] >> 4;
            if (precision[tableSlotNumber] == 0) {
                precision[tableSlotNumber] = 8;
            } else if (precision[tableSlotNumber] == 1) {
                precision[tableSlotNumber] = 16;
            }

            // indicate that this quantization table has been defined
            tableDefined[tableSlotNumber] = 1;

            // retrieve quantization table
            if (precision[tableSlotNumber] == 8) {
                for (int i = 0; i < 64; ++i) {
                    byteData = JpegDecoder.readByte(inStream);
                    ++usedBits;
                    quantTables[tableSlotNumber][i] = byteData;
                } // for i

                // Prescaling folds the IDCT scale into the table, so dequantizing in
                // decodeScanBlocks also scales; a DC quant value of 1 becomes 126.
                JpegDecoder.prescaleBlock(quantTables[tableSlotNumber]);
            } else {   // 16-bit precision
                for (int i = 0; i < 64; ++i) {
                    // readSegmentLength serves here as a plain big-endian 16-bit read.
                    byteData = JpegDecoder.readSegmentLength(inStream);  // consumes 2 bytes
                    usedBits += 2;
                    quantTables[tableSlotNumber][i] = byteData;
                } // for i

                JpegDecoder.prescaleBlock(quantTables[tableSlotNumber]);
            } // else (16-bit)
        } // while ( usedBits < segmentLength )
        return 1;
    }

}
