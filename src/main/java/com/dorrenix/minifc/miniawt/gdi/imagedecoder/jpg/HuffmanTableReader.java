package com.dorrenix.minifc.miniawt.gdi.imagedecoder.jpg;

import java.io.IOException;
import java.io.InputStream;

/**
 * Parses DHT segments into the decoder's lookup tables. Counts and symbols persist across
 * segments, so every defined table can be rebuilt later.
 */
final class HuffmanTableReader {

    private int[][] tableDefined; //flag set once a table of a slot and class (DC/AC) has been defined
    private int[] slotDefined; //flag set once a table slot has been used

    private int[][][] codeLengths;    //number of codes of each length for each of 4 tables
    private int[][][][] symbols;     //symbols of each code length for each of 4 tables

    private int segmentLength;

    private final JpegDecoder decoder;

    // constructor: clear table flags
    public HuffmanTableReader(JpegDecoder decoder) {
        this.decoder = decoder;

        tableDefined = new int[4][2];
        slotDefined = new int[4];
        codeLengths = new int[4][2][16];
        symbols = new int[4][2][16][200];

        tableDefined[0][0] = 0;
        tableDefined[1][0] = 0;
        tableDefined[2][0] = 0;
        tableDefined[3][0] = 0;

        tableDefined[0][1] = 0;
        tableDefined[1][1] = 0;
        tableDefined[2][1] = 0;
        tableDefined[3][1] = 0;

        slotDefined[0] = 0;
        slotDefined[1] = 0;
        slotDefined[2] = 0;
        slotDefined[3] = 0;
    }

    // reads the Huffman tables
    final int readHuffmanTables(InputStream inStream) throws IOException {
        int i;
        int j;
        int usedBits;

        segmentLength = JpegDecoder.readSegmentLength(inStream);
        usedBits = 2;

        // usedBits counts bytes. Each table takes 1 + 16 + its symbol count, so one table with 12
        // symbols gives a segment length of 2 + 29 = 31.
        while (usedBits < segmentLength) {
            int nextByte;
            int tableSlot;
            int tableNumber;

            nextByte = JpegDecoder.readByte(inStream);
            ++usedBits;
            // At end of stream readByte gives -1, whose low nibble is 15, so the slot check below
            // throws.
            tableSlot = nextByte & 0x0F; //extract table slot from lower four bits
            tableNumber = nextByte >> 4; //extract table class DC/AC (0/1) from upper four bits
            if (tableSlot >= slotDefined.length || tableNumber < 0 || tableNumber >= tableDefined[tableSlot].length) {
                throw new IOException("Invalid Huffman table id");
            }
            slotDefined[tableSlot] = 1;
            tableDefined[tableSlot][tableNumber] = 1;	//indicate these DH tables have been defined
            int shortEntries = 0;
            int longEntries = 0;
            for (int a = 0; a < 16; a++) {
                int count = JpegDecoder.readByte(inStream);//get code count
                if (count < 0 || count > symbols[tableSlot][tableNumber][a].length) {
                    throw new IOException("Invalid Huffman code count");
                }
                codeLengths[tableSlot][tableNumber][a] = count;
                // A code of length a+1 up to 8 bits fills 2^(8-len) direct entries. A longer code
                // fills 2^(16-len) entries in the 256-entry blocks. Example: three 2-bit codes
                // take 3*64 = 192 entries.
                if (a < 8) {
                    shortEntries += count * (256 >> (a + 1));
                } else {
                    longEntries += count * (256 >> (a - 7));
                }
                ++usedBits;
            }//a
            // Short codes must fit in the first 256 entries and long codes in the blocks after
            // them, or buildHuffmanLookup would run past the table.
            if (shortEntries > 256 || 256 + longEntries > JpegDecoder.getHuffmanTables(decoder)[tableSlot][tableNumber].length) {
                throw new IOException("Invalid Huffman code counts");
            }
            for (int a = 0; a < 16; a++) {
                for (int b = 0; b < codeLengths[tableSlot][tableNumber][a]; b++) {
                    symbols[tableSlot][tableNumber][a][b] = JpegDecoder.readByte(inStream);//get symbol
                    ++usedBits;
                }//b
            }//a
        }

        // Now compute the look-up tables
        for (i = 0; i < 4; i++) {
            for (j = 0; j < 2; j++) {
                if (tableDefined[i][j] != 0) {
                    JpegDecoder.buildHuffmanLookup(JpegDecoder.getHuffmanTables(decoder)[i][j], codeLengths[i][j], symbols[i][j]);
                }
            }
        }
        return 1;
    }

}
