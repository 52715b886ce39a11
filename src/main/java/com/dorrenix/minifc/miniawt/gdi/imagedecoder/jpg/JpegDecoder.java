/*
 * Decodes a baseline Huffman-coded JPEG stream into a caller's PixelArray. decode checks SOI,
 * reads table and skip segments until a frame marker, and reads the frame header. At each start of
 * scan it binds each scan component to a quant table and a DC/AC lookup table, then alternates
 * decodeScanBlocks and writePixels once per MCU. decodeScanBlocks does Huffman decoding,
 * dequantizing and a two-pass integer IDCT into coefficients; writePixels converts YCbCr to ARGB.
 * The bit-buffer arrays, markerPending/markerByte and pixelX/pixelY carry state across these
 * calls. HuffmanTableReader and QuantTableReader fill the shared tables through the static helpers
 * buildHuffmanLookup and prescaleBlock.
 */
package com.dorrenix.minifc.miniawt.gdi.imagedecoder.jpg;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class JpegDecoder {

    /**
     * decode calls setSize once with the frame size, after the frame header and before any
     * setPixel. setPixel only gets coordinates inside that size, and its color is packed ARGB with
     * alpha always 0xFF.
     */
    public interface PixelArray {

        public abstract void setPixel(int x, int y, int color);

        public abstract void setSize(int w, int h);
    }

    private FrameHeaderReader frameHeader;
    private ScanHeader scanHeader;
    private QuantTableReader quantReader;
    private HuffmanTableReader huffmanReader;
    private int componentCount;
    /**
     * Indexed by scan component position, not by component id. It is rebound at every start of
     * scan from the frame component's selector, and holds values already scaled by prescaleBlock.
     */
    private int[][] componentQuantTables = new int[10][];//[component index 0-9][quant coeff 0-63]
    private int mcusPerRow;
    private int mcusPerColumn;
    /**
     * These entries are references into huffmanTables, so a DHT segment that rebuilds a slot in
     * place also changes what a bound component decodes with.
     */
    private int[][] dcTables = new int[10][];//[component index 0-9][codes]
    private int[][] acTables = new int[10][];//[component index 0-9][codes]
    /**
     * Holds H times V, the number of 8x8 blocks a scan component adds to one MCU. The check in
     * decode keeps it at most 4.
     */
    private int[] blocksPerMcu = new int[10];
    /**
     * Four slots, each with a DC (0) and an AC (1) table of 2560 entries. There are 256 direct
     * entries for codes up to 8 bits, then 256-entry blocks for longer codes, and
     * HuffmanTableReader checks that bound.
     */
    private int[][] huffmanTables[];//[tables index 0-3][dc/ac 0-1][max codes 2560]
    private int width;
    private int height;

    /**
     * The 9 is compared with the count of buffered bits, so a marker met while refilling is
     * reported only once fewer than 9 bits remain. This lets the decoder use the bits buffered
     * ahead of the marker first.
     */
    private int markerPending;//set to 9 if a marker is pending
    private int markerByte;//marker byte, if marker is pending

    public JpegDecoder() {
        markerPending = 0;//set to 9 if a marker is pending
        restartInterval = 0;//restart interval in number of MCUs
        block = new int[64];
        frameHeader = new FrameHeaderReader(this);
        scanHeader = new ScanHeader(this);
        quantReader = new QuantTableReader(this);
        huffmanReader = new HuffmanTableReader(this);
        // Allocated once here. HuffmanTableReader fills these arrays through getHuffmanTables, so
        // they keep their identity across DHT segments.
        huffmanTables = new int[4][2][2560];
    }

    /**
     * Static so the package's helper classes can set the total that progress() divides by. It
     * returns the value stored.
     */
    static int setTotalSize(JpegDecoder decoder, int size) {
        return decoder.totalSize = size;
    }


    /** Reads a 16 bit segment length from input stream
        @param in is the input stream positioned at the length field
        @return segment length including the two length bytes **/
    static int readSegmentLength(InputStream in) throws IOException {
        return readUint16(in);
    }

    /** Reads extra bits from input stream and sign extends them
        @param in is the input stream
        @param cat size of extra bits to read code
        @param uVal unextended value passed to calling program
        @param b bit counter by reference
        @return extended value  **/
    private int receiveAndExtend(InputStream in, int cat, int[] uVal, int[] b) throws IOException {
        int temp;

        if (cat == 0)//Category code
        {
            return 0x0;
        } else {
            // uVal keeps b[0] unconsumed bits at its low end. Subtracting cat first shows whether
            // enough bits are buffered: b[0] stays at or above zero. Otherwise one or two more
            // bytes must be read.
            b[0] -= cat;
            if (b[0] >= 0) {
                // When a marker is pending and few bits are left, the marker code is returned
                // shifted left by 8, a value of at least 0xFF0000.
                if (b[0] < markerPending) {
                    markerPending = 0;
                    return (markerByte | 0xFF00) << 8;
                }
                // Takes the top cat bits and keeps the rest. With uVal 0b10110110, b 8 and cat 3:
                // b becomes 5, temp is 0b101 (5), and uVal keeps 0b10110.
                temp = (uVal[0] >> b[0]);
                uVal[0] &= 0xFFFF >> (16 - b[0]);
            } else {
                // A byte is appended below the buffered bits. After 0xFF, in.read consumes a
                // stuffed zero, or it reads a marker code that is kept for later.
                uVal[0] <<= 8;
                temp = readEntropyByte(in);
                if (temp == 0xFF) {
                    markerByte = in.read();
                    if (markerByte != 0) {
                        markerPending = 9;
                    }
                }
                uVal[0] |= temp;
                b[0] += 8;
                // A category above 8 can still be short after one byte, so a second byte is
                // appended unless a marker is already pending.
                if (b[0] < 0) {
                    if (markerPending != 0) {
                        markerPending = 0;
                        return (markerByte | 0xFF00) << 8;
                    }
                    uVal[0] <<= 8;
                    temp = readEntropyByte(in);
                    if (temp == 0xFF) {
                        markerByte = in.read();
                        if (markerByte != 0) {
                            markerPending = 9;
                        }
                    }
                    uVal[0] |= temp;
                    b[0] += 8;
                }
                if (b[0] < markerPending) {
                    markerPending = 0;
                    return (markerByte | 0xFF00) << 8;
                }
                temp = uVal[0] >> b[0];
                uVal[0] &= 0xFFFF >> (16 - b[0]);
            }
        }

        // A value whose top bit is clear stands for a negative number. With cat 3 and temp 2
        // (binary 010), the result is 2 - 8 + 1 = -5.
        if (temp < (1 << (cat - 1))) {
            temp += (-1 << cat) + 1;//EXTEND
        }

        return temp;
    }

    //decodes one MCU (composed of one or more blocks depending on scan components)
    private int decodeScanBlocks(InputStream in, int[] dcOld, int[] uVal, int[] b) throws IOException {
        // Decodes one MCU. For each scan component n it decodes blocksPerMcu[n] blocks,
        // dequantizes each into block, and runs the IDCT into coefficients[n][i]. It returns 0 on
        // success, or a value of at least 0xFF00 when the bit reader meets a marker, leaving the
        // MCU partly written.
        int htCode;
        int r;
        int n;

        for (n = 0; n < componentCount; n++) {
            int[] qTable = componentQuantTables[n];
            int[] acTable = acTables[n];
            int[] dcTable = dcTables[n];
            int k;

            for (int i = 0; i < blocksPerMcu[n]; i++) {
                // The block must be cleared because only the non-zero AC coefficients are written
                // below.
                for (k = 0; k < block.length; k++) {
                    block[k] = 0;//clear last block
                }

                //Decode DC coeff
                htCode = decodeHuffman(dcTable, uVal, b, in);
                if (htCode >= 0xFF00) {
                    return htCode;	//RST,EOI
                }
                //DC coeff is coded as difference to the previous block of this component
                block[0] = (dcOld[n] = receiveAndExtend(in, htCode, uVal, b) + dcOld[n]) * qTable[0];

                //Decode AC coeffs
                for (k = 1; k < 64; k++) {
                    htCode = decodeHuffman(acTable, uVal, b, in);
                    if (htCode >= 0xFF00) {
                        return htCode;	//RST,EOI
                    }
                    // The high nibble is the zero run and the low nibble the size. With 0x32, k
                    // skips 3 zeros and a 2-bit value follows. With 0xF0, r is 0 but the run is
                    // not, so there is no break, and the loop's k++ makes 16 zeros.
                    k += (htCode >> 4);//Skip the preceding zeros
                    r = (htCode & 0xF);
                    if (r == 0)//Size
                    {
                        if ((htCode >> 4) == 0) {
                            break;    //EOB
                        }
                    } else {
                        // qTable is indexed by k in zigzag order, the order the quant tables were
                        // read in. zigzag[k] picks the slot in block that the IDCT reads.
                        block[zigzag[k]] = receiveAndExtend(in, r, uVal, b) * qTable[k];
                    }
                }

                //integer IDCT, first pass over columns, second pass over rows
                int[] dctRow = coefficients[n][i];
                // This local 8x8 array shadows the field. It takes the column pass output while
                // this.block stays the input.
                int[][] block = new int[8][8];

                // Column pass: each column k2 reads its eight values at stride 8 and combines them
                // with fixed-point weights. Adding 0x1000 before >> 13 rounds the division by
                // 8192.
                for (int k2 = 0; k2 < 8; k2++) {
                    int s0 = this.block[k2];
                    int s1 = this.block[k2 + 8];
                    int diff23 = this.block[k2 + 16] - this.block[k2 + 24];
                    int sum23 = this.block[k2 + 24] + this.block[k2 + 16];
                    int diff47 = this.block[k2 + 32] - this.block[k2 + 56];
                    int diff56 = this.block[k2 + 40] - this.block[k2 + 48];
                    int sum56 = this.block[k2 + 40] + this.block[k2 + 48];
                    int sum47 = this.block[k2 + 32] + this.block[k2 + 56];
                    int p4 = -diff47 * 480 - diff56 * 192;
                    int p5 = (sum56 - sum47) * 384;
                    int p6 = diff56 * 480 - diff47 * 192;
                    int p7 = sum56 + sum47 << 8;
                    int g0 = s0 << 8;
                    int g1 = s1 << 8;
                    int g3 = sum23 << 8;
                    int even0 = g0 + g1;
                    int even1 = g0 - g1;
                    int even2 = diff23 * 384 - g3;
                    int t0 = even0 + g3;
                    int t1 = even1 + even2;
                    int t2 = even1 - even2;
                    int t3 = even0 - g3;
                    int odd3 = p6 - p4 - p5 - p7;
                    int odd2 = p5 - p6 + p7;
                    int odd1 = p6 - p7;

                    block[0][k2] = t0 + p7 + 0x1000 >> 13;
                    block[1][k2] = t1 + odd1 + 0x1000 >> 13;
                    block[2][k2] = t2 + odd2 + 0x1000 >> 13;
                    block[3][k2] = t3 + odd3 + 0x1000 >> 13;
                    block[4][k2] = t3 - odd3 + 0x1000 >> 13;
                    block[5][k2] = t2 - odd2 + 0x1000 >> 13;
                    block[6][k2] = t1 - odd1 + 0x1000 >> 13;
                    block[7][k2] = t0 - p7 + 0x1000 >> 13;
                }

                int k3 = 0;

                // Row pass writes row-major samples into coefficients without the +128 shift. For
                // a DC-only block of 81920, the first pass gives 2560 in column 0 and the second
                // gives 80 in all 64 samples.
                for (int k2 = 0; k2 < 8; k2++) {
                    int s0 = block[k2][0];
                    int s1 = block[k2][1];
                    int diff23 = block[k2][2] - block[k2][3];
                    int sum23 = block[k2][3] + block[k2][2];
                    int diff47 = block[k2][4] - block[k2][7];
                    int diff56 = block[k2][5] - block[k2][6];
                    int sum56 = block[k2][5] + block[k2][6];
                    int sum47 = block[k2][4] + block[k2][7];
                    int p4 = -diff47 * 480 - diff56 * 192;
                    int p5 = (sum56 - sum47) * 384;
                    int p6 = diff56 * 480 - diff47 * 192;
                    int p7 = sum56 + sum47 << 8;
                    int g0 = s0 << 8;
                    int g1 = s1 << 8;
                    int g3 = sum23 << 8;
                    int even0 = g0 + g1;
                    int even1 = g0 - g1;
                    int even2 = diff23 * 384 - g3;
                    int t0 = even0 + g3;
                    int t1 = even1 + even2;
                    int t2 = even1 - even2;
                    int t3 = even0 - g3;
                    int odd3 = p6 - p4 - p5 - p7;
                    int odd2 = p5 - p6 + p7;
                    int odd1 = p6 - p7;

                    dctRow[k3++] = t0 + p7 + 0x1000 >> 13;
                    dctRow[k3++] = t1 + odd1 + 0x1000 >> 13;
                    dctRow[k3++] = t2 + odd2 + 0x1000 >> 13;
                    dctRow[k3++] = t3 + odd3 + 0x1000 >> 13;
                    dctRow[k3++] = t3 - odd3 + 0x1000 >> 13;
                    dctRow[k3++] = t2 - odd2 + 0x1000 >> 13;
                    dctRow[k3++] = t1 - odd1 + 0x1000 >> 13;
                    dctRow[k3++] = t0 - p7 + 0x1000 >> 13;
                }
            }//blocksPerMCU
        }//end scan MCU
        return 0;
    }//end decodeScanBlocks()

    //extracts Huffman code and updates code index
    private int decodeHuffman(int[] ht, int[] cVal, int[] b, InputStream h) throws IOException {
        // ht comes from buildHuffmanLookup, and cVal keeps b[0] unused bits. The lookup index is
        // always the top 8 buffered bits. With fewer than 8 bits a byte is appended below them;
        // otherwise b[0] drops by 8 so that cVal >> b[0] still hits the top 8.
        int temp;
        int code;

        //load next byte if fewer than 8 bits are buffered
        if (b[0] < 8) {
            cVal[0] = cVal[0] << 8;
            temp = readEntropyByte(h);
            if (temp == 0xFF) {
                markerByte = h.read();
                if (markerByte != 0) {
                    markerPending = 9;
                }
            }
            cVal[0] |= temp;
        } else {
            b[0] -= 8;
        }

        // With b 3, cVal 0b101 and the byte 0xC4 appended, the index is 0xB8. For a 5-bit code, b
        // becomes 3 + 8 - 5 = 6, and cVal keeps 0b000100.
        code = ht[cVal[0] >> b[0]];

        // The high bit marks an 8-bit prefix of a longer code. The low byte names the 256-entry
        // block, and the next 8 bits index into it.
        if ((code & 0x80000000) != 0) {
            //Huffman code not found in 8 bits, use extended lookup
            if (markerPending != 0) {
                markerPending = 0;
                return 0xFF00 | markerByte;
            }

            // Drops the 8 prefix bits, leaving b[0] bits before the next byte is appended.
            cVal[0] &= (0xFFFF >> (16 - b[0]));
            cVal[0] = cVal[0] << 8;
            temp = readEntropyByte(h);
            if (temp == 0xFF) {
                markerByte = h.read();
                if (markerByte != 0) {
                    markerPending = 9;
                }
            }
            cVal[0] |= temp;

            code = ht[((code & 0xFF) << 8) + (cVal[0] >> b[0])];
            // Counts the appended byte, so the line below leaves b + 16 - L bits for a code of
            // length L.
            b[0] += 8;
        }
        b[0] += 8 - (code >> 8);

        // The marker is returned as 0xFF00 | code, which callers tell apart from symbols (0-255).
        if (b[0] < markerPending) {
            markerPending = 0;
            return (markerByte | 0xFF00);
        }

        cVal[0] &= 0xFFFF >> (16 - b[0]);
        return code & 0xFF;
    }

    //Apart from checking and correcting bounds, pixelX and pixelY keep track of
    //position of block being written, irrespective of MCU structure
    private void writePixels(PixelArray PX) {
        // Turns one MCU of coefficients into pixels. It walks mcusPerColumn rows by mcusPerRow
        // columns of 8x8 blocks from coefficients[0], taking chroma from the first block of
        // coefficients[1] and coefficients[2]. pixelX and pixelY give the image position of each
        // sample.
        int[] Cb = coefficients[1][0];
        int[] Cr = coefficients[2][0];
        int k = 0;

        // This counts MCUs written, for monitoring only.
        scanCount++;

        for (int j = 0; j < this.mcusPerColumn; j++) {
            for (int i = 0; i < this.mcusPerRow; i++) {
                //chroma sample column and row offsets of this luma block
                int cbColumnStart = i << 2;
                int cbColumn = cbColumnStart;
                int cbRow = j << 5;

                for (int pixelCount = 0; pixelCount < 64; ++pixelCount) {
                    // Samples of partial MCUs at the right or bottom edge fall outside the image
                    // and are skipped, but the position still advances.
                    if (pixelX < width && pixelY < height) {
                        int xi = pixelX, yi = pixelY;
                        int Yy = coefficients[0][k][pixelCount] + 128;

                        int cb = Cb[cbRow + cbColumn];
                        int cr = Cr[cbRow + cbColumn];

                        //YCbCr
                        if (Yy < 0) {
                            Yy = 0;
                        }

                        //B
                        int bb = ((cb * 116130) >> 16) + Yy;
                        if (bb < 0) {
                            bb = 0;
                        } else if (bb > 255) {
                            bb = 255;
                        }

                        //G
                        int gg = Yy - ((cb * 22554) + (cr * 46802) >> 16);
                        if (gg < 0) {
                            gg = 0;
                        } else if (gg > 255) {
                            gg = 255;
                        }

                        //R
                        int rr = Yy + ((cr * 91881) >> 16);
                        if (rr < 0) {
                            rr = 0;
                        } else if (rr > 255) {
                            rr = 255;
                        }

                        PX.setPixel(xi, yi, (0xFF << 24) | (rr << 16) | (gg << 8) | bb);
                    }

                    pixelX++;

                    // The chroma column advances once every mcusPerRow luma pixels, and the chroma
                    // row once every mcusPerColumn pixel rows.
                    if (pixelX % mcusPerRow == 0) {
                        cbColumn++;
                    }

                    // After eight pixels the position moves down one row and back to the block's
                    // left edge. So after 64 samples pixelY is 8 lower and pixelX is unchanged.
                    if (pixelX % 8 == 0) {
                        pixelY++;
                        pixelX -= 8;
                        if (pixelY % mcusPerColumn == 0) {
                            cbRow += 8;
                        }
                        cbColumn = cbColumnStart;
                    }
                }

                // Moves to the next block to the right, back up at the block's top row.
                k++;
                pixelX += 8;
                pixelY -= 8;
            }

            // Returns to the MCU's left edge, one block row down.
            pixelX -= mcusPerRow << 3;
            pixelY += 8;
        }//j

        // Leaves the position at the top left of the next MCU to the right.
        pixelX += mcusPerRow << 3;
        pixelY -= mcusPerColumn << 3;

        // Wraps to the next MCU row once past the width. With width 20 and mcusPerRow 2, pixelX
        // goes 0, 16, then 32, which wraps to 0 and moves pixelY down 16.
        if (pixelX >= width) {
            pixelY += mcusPerColumn << 3;
            pixelX = 0;
        }

        decodedRows = pixelY;//for monitoring
    }//end writePixels


    //dequantize and remove IDCT scaling
    static void prescaleBlock(int[] temp) {
        // Folds the IDCT's scaling into a quant table stored in zigzag order. zigzag_i finds each
        // natural position, whose entry is multiplied by one factor for its row and one for its
        // column. A DC entry of 16 becomes 16 * 90 * 90 >> 6 = 2025.
        int i;

        for (i = 0; i < 8; i++)//rows
        {
            temp[zigzag_i[i]] *= f2;
            temp[zigzag_i[i + 32]] *= f2;
            temp[zigzag_i[i + 16]] *= f4;
            temp[zigzag_i[i + 48]] *= f6;
            temp[zigzag_i[i + 40]] *= f5;
            temp[zigzag_i[i + 8]] *= f3;
            temp[zigzag_i[i + 56]] *= f7;
            temp[zigzag_i[i + 24]] *= f1;
        }

        for (i = 0; i < 8; i++)//cols
        {
            temp[zigzag_i[(i << 3) + 0]] *= f2;
            temp[zigzag_i[(i << 3) + 4]] *= f2;
            temp[zigzag_i[(i << 3) + 2]] *= f4;
            temp[zigzag_i[(i << 3) + 6]] *= f6;
            temp[zigzag_i[(i << 3) + 5]] *= f5;
            temp[zigzag_i[(i << 3) + 1]] *= f3;
            temp[zigzag_i[(i << 3) + 7]] *= f7;
            temp[zigzag_i[(i << 3) + 3]] *= f1;
        }
        // The shift removes six fractional bits from the product of the two factors.
        for (i = 0; i < 64; i++)//scale result by eliminating fractional bits
        {
            temp[i] >>= 6;
        }
    }

    /** Builds lookup table **/
    static void buildHuffmanLookup(int[] temp, int[] bits, int[][] vals) {
        /*
        The first 256 entries translate codes of up to 8 bits directly:
        each entry holds the symbol in the low byte and the code length
        in the next byte. Remaining entries of the first 256 have the high
        bit set and hold the number of a 256 entry block further in the
        table that is used for codes of 9 to 16 bits.
         */

        int cnt;
        int ii;
        int vj;

        // vj is the next direct entry to fill.
        vj = 0;

        // A code of length i + 1 fills 256 >> (i + 1) consecutive entries of symbol | length << 8.
        // For example, a 3-bit code for symbol 5 fills 32 entries of 0x305.
        for (int i = 0; i < 8; ++i) {
            for (int h = 0; h < bits[i]; ++h) {
                for (int j2 = 0; j2 < 256 >> i + 1; ++j2) {
                    temp[vj] = vals[i][h];
                    temp[vj] |= (i + 1) << 8;
                    ++vj;
                }
            }
        }

        //Prefix bitmask codes
        cnt = 0;

        // The direct entries left over become prefixes, each holding the high bit and a block
        // number counting from 1. If short codes fill 250 entries, entries 250-255 hold 0x80000001
        // to 0x80000006.
        for (; vj < 256; ++vj) {
            temp[vj] = 0x80000000 | ++cnt;
        }

        // Block 0 is the direct table, so long codes start at block 1 (entry 256). cnt is the fill
        // position inside the current block.
        ii = 1;
        cnt = 0;

        for (int i = 8; i < 16; ++i) {
            for (int h = 0; h < bits[i]; ++h) {
                for (int j2 = 0; j2 < 256 >> i - 7; ++j2) {
                    temp[(ii << 8) + cnt] = vals[i][h];
                    temp[(ii << 8) + cnt] |= (i + 1) << 8;
                    ++cnt;
                }
                // The switch to the next block is checked after each whole code, once 256 entries
                // are filled.
                if (cnt >= 256) {
                    cnt = 0;
                    ++ii;
                }
            }
        }
    }

    /**
     * HuffmanTableReader builds into the arrays returned here, which decode binds to scan
     * components.
     */
    static int[][][] getHuffmanTables(JpegDecoder decoder) {
        return decoder.huffmanTables;
    }

    //entropy-coded data that ends before its end-of-image marker is a truncated image
    private static int readEntropyByte(InputStream in) throws IOException {
        int value = in.read();
        if (value == -1) {
            throw new EOFException();
        }
        return value;
    }

    /**
     * Unlike readEntropyByte, this returns -1 at end of stream without a check. The table readers
     * range-check what they read.
     */
    static int readByte(InputStream in) throws IOException {
        return in.read();
    }

    private static int readRestartInterval(InputStream in) throws IOException {
        // This returns the restart interval as a count of MCUs.
        readUint16(in);//skip length field, assume 4 bytes
        return readUint16(in);
    }

    private static String readComment(InputStream in) throws IOException {
        StringBuffer sb = new StringBuffer();
        // The length counts its own two bytes, so len - 2 bytes are read, each widened to a char.
        // decode discards the result.
        int len = readUint16(in);

        for (int i = 0 + 2; i < len; ++i) {
            sb.append((char) in.read());
        }

        return sb.toString();
    }

    private static int skipSegment(InputStream in) throws IOException {
        // With len 16 the loop skips 14 bytes, since the length counts its own two bytes.
        int len = readUint16(in);

        for (int i = 0 + 2; i < len; ++i) {
            in.read();
        }

        return len;
    }

    private static int readUint16(InputStream in) throws IOException {
        // Java evaluates left to right, so the first byte is the high one. At end of stream both
        // reads give -1, and (-1 << 8) | -1 is -1, which decode treats as end of stream.
        return (in.read() << 8) | in.read();
    }

    private int totalSize; //Total data input size for progress monitoring
    /**
     * Holds IDCT output per scan component, for up to four blocks of 64 row-major samples.
     * decodeScanBlocks fills it and writePixels reads it.
     */
    private int[][][] coefficients = new int[10][4][64];
    private int restartInterval;//restart interval(number of MCUs)
    /**
     * These persist across writePixels calls and are reset only at the start of decode.
     */
    private int pixelX, pixelY;//pixel coords of the current block
    /**
     * decodedRows is the pixelY reached so far, read by progress().
     */
    private int scanCount, decodedRows;//for monitoring

    //coefficients of the block being decoded
    private int[] block;

    /** Decompresses stream in arg and results are written to obj implementing
    PixelArray interface
     **/
    public final void decode(InputStream in, PixelArray px) {
        int marker;
        // Holds the DC predictor per scan component, reset at each restart interval.
        int[] dcOld = new int[10];

        if (in == null) {
            return;
        }

        pixelX = 0;
        pixelY = 0;
        decodedRows = 0;
        scanCount = 0;//just for monitoring

        try {
            int c1 = readUint16(in);

            // Anything other than SOI returns at once, before setSize is called.
            if (c1 != 0xFFD8)//SOI START
            {
                return;
            }

            marker = readUint16(in);

            // The loop runs until the first SOFn marker (0xFFC0-0xFFCF), except for DHT 0xFFC4 and
            // DAC 0xFFCC, which share that range. 0xFFC0 >> 4 is 0xFFC, so the loop ends; 0xFFDB
            // >> 4 is 0xFFD, so it goes on.
            while ((marker >> 4) != 0xFFC || marker == 0xFFC4 || marker == 0xFFCC) {
                if (marker == -1) {
                    return;//end of stream
                }
                switch (marker) {
                    case 0xFFC4:
                        huffmanReader.readHuffmanTables(in);
                        break;

                    // DAC marks arithmetic coding, so decoding stops with no pixels.
                    case 0xFFCC:
                        return;

                    case 0xFFDB:
                        quantReader.readQuantTables(in);
                        break;

                    case 0xFFDD:
                        restartInterval = readRestartInterval(in);
                        break;

                    // These are the APP0-APP15 segments, skipped by their length.
                    case 0xFFE0:
                    case 0xFFE1:
                    case 0xFFE2:
                    case 0xFFE3:
                    case 0xFFE4:
                    case 0xFFE5:
                    case 0xFFE6:
                    case 0xFFE7:
                    case 0xFFE8:
                    case 0xFFE9:
                    case 0xFFEA:
                    case 0xFFEB:
                    case 0xFFEC:
                    case 0xFFED:
                    case 0xFFEE:
                    case 0xFFEF:
                        skipSegment(in);
                        break;

                    case 0xFFFE:
                        readComment(in);
                        break;

                    // Other markers consume only their two marker bytes.
                    default:
                        break;
                }

                marker = readUint16(in);
            }		//End of header marker sampling

            // setSize gets the frame size before any scan data is decoded.
            frameHeader.readFrameHeader(in);
            marker = readUint16(in);
            px.setSize(frameHeader.width, frameHeader.height);

            // This counts start-of-scan segments; a DNL marker is handled only after the first.
            int scan_markers = 0;

            while (true) {
                if (marker == -1) {
                    return;//end of stream
                }

                // Between scans, table and skip segments are handled as in the header loop.
                if (marker != 0xFFDA) {
                    switch (marker) {
                        case 0xFFC4:
                            huffmanReader.readHuffmanTables(in);
                            break;

                        case 0xFFCC:
                            return;

                        case 0xFFDB:
                            quantReader.readQuantTables(in);
                            break;

                        case 0xFFDD:
                            restartInterval = readRestartInterval(in);
                            break;

                        case 0xFFE0:
                        case 0xFFE1:
                        case 0xFFE2:
                        case 0xFFE3:
                        case 0xFFE4:
                        case 0xFFE5:
                        case 0xFFE6:
                        case 0xFFE7:
                        case 0xFFE8:
                        case 0xFFE9:
                        case 0xFFEA:
                        case 0xFFEB:
                        case 0xFFEC:
                        case 0xFFED:
                        case 0xFFEE:
                        case 0xFFEF:
                            skipSegment(in);
                            break;

                        case 0xFFFE:
                            readComment(in);
                            break;

                        default:
                            break;
                    }

                    marker = readUint16(in);
                    continue;
                }

                //Start of Scan header
                readUint16(in);//segment length
                scanHeader.componentCount = in.read();
                if (scanHeader.componentCount < 0 || scanHeader.componentCount > componentQuantTables.length) {
                    throw new IOException("Invalid scan component count");
                }
                scanHeader.components = new ScanComponent[scanHeader.componentCount];

                for (int i2 = 0; i2 < scanHeader.componentCount; ++i2) {
                    scanHeader.components[i2] = new ScanComponent();
                    scanHeader.components[i2].componentId = in.read();
                    int tables = in.read();
                    // Both selectors must name one of the four table slots.
                    if (tables < 0 || (tables >> 4) >= huffmanTables.length || (tables & 0xF) >= huffmanTables.length) {
                        throw new IOException("Invalid scan table selector");
                    }
                    scanHeader.components[i2].dcTable = tables >> 4;
                    scanHeader.components[i2].acTable = tables & 0xF;
                }

                //spectral selection and successive approximation, not used
                in.read();
                in.read();
                in.read();

                componentCount = scanHeader.componentCount; //Scan components

                for (int i2 = 0; i2 < componentCount; ++i2) {
                    int componentId = scanHeader.components[i2].componentId;//Frame_Header components
                    // The component id indexes frameHeader.components directly.
                    if (componentId < 0 || componentId >= frameHeader.components.length || frameHeader.components[componentId] == null) {
                        throw new IOException("Invalid scan component id");
                    }
                    int quantId = frameHeader.components[componentId].quantTableId;
                    if (quantId < 0 || quantId >= quantReader.quantTables.length) {
                        throw new IOException("Invalid quantization table selector");
                    }
                    componentQuantTables[i2] = quantReader.quantTables[quantId];
                    // Together with the check below, this keeps each component within the four
                    // blocks that coefficients holds per MCU.
                    blocksPerMcu[i2] = frameHeader.components[componentId].horizontalSampling * frameHeader.components[componentId].verticalSampling;
                    if (blocksPerMcu[i2] < 0 || blocksPerMcu[i2] > coefficients[i2].length) {
                        throw new IOException("Invalid sampling factors");
                    }
                    // The DC table comes from class 0 of its slot, and the AC table from class 1.
                    dcTables[i2] = huffmanTables[scanHeader.components[i2].dcTable][0];
                    acTables[i2] = huffmanTables[scanHeader.components[i2].acTable][1];
                }

                // The MCU layout comes from the sampling factors of the frame component with id 1.
                mcusPerRow = frameHeader.components[1].horizontalSampling;
                mcusPerColumn = frameHeader.components[1].verticalSampling;
                width = frameHeader.width;
                height = frameHeader.height;
                ++scan_markers;

                // Each pass decodes one restart interval. Restart markers reset entropy state, so
                // the bit buffer and DC predictors start from zero each time.
                do {
                    int[] A = new int[1];
                    int[] bitCounter = new int[1];

                    A[0] = 0;
                    bitCounter[0] = 0;

                    //Reset DC values
                    for (int m = 0; m < 10; m++) {
                        dcOld[m] = 0;
                    }

                    // With no restart interval, MCUs are decoded until a marker comes back. The
                    // MCU that returned it is not written.
                    if (restartInterval == 0) {
                        while ((marker = decodeScanBlocks(in, dcOld, A, bitCounter)) == 0) {
                            writePixels(px);
                        }
                        break;
                    }

                    // Here an MCU is written even when it returned a marker, and the interval ends
                    // early.
                    for (int m = 0; m < restartInterval; ++m) {
                        marker = decodeScanBlocks(in, dcOld, A, bitCounter);
                        writePixels(px);
                        if (marker != 0) {
                            break;
                        }
                    }

                    /** For resync after interval  **/
                    if (marker == 0) {
                        if (markerPending != 0) {
                            marker = (markerByte | 0xFF00);
                            markerPending = 0;
                        } else {
                            marker = readUint16(in);
                        }
                    }
                } while (marker >= 0xFFD0 && marker <= 0xFFD7);

                // DNL after the first scan: its line count is read and discarded.
                if (marker == 0xFFDC && scan_markers == 1) {
                    readRestartInterval(in);
                    marker = readUint16(in);
                }

                // EOI closes the stream; other markers go back to the top of the loop.
                if (marker == 0xFFD9) //End_Of_Image
                {
                    in.close();
                    return;
                }
            }		//markers end
        } catch (IOException e) {
            // IOExceptions, including EOFException from truncated data, are printed. decode then
            // returns normally, and pixels already set remain.
            e.printStackTrace();
        }
    }		//decode()

    public final int progress() {
        // decodedRows is scaled against totalSize and capped at 100, and is 0 while totalSize is
        // 0. For example, 48 rows of 120 gives 40.
        int p = 0;

        if (totalSize != 0) {
            p = decodedRows > totalSize ? 100 : decodedRows * 100 / totalSize;
        }

        return p;
    }

    //scale factors applied to quant tables to remove IDCT scaling
    private final static int f1 = 106, f2 = 90, f3 = 126, f4 = 118,
f5 = 71, f6 = 49, f7 = 25;

    //block position of each coefficient in zigzag order
    private static final int[] zigzag =
    {
        0,
        5, 40, 16, 45, 2, 7, 42,
        21, 56, 8, 61, 18, 47, 1, 4,
        41, 23, 58, 13, 32, 24, 37, 10,
        63, 17, 44, 3, 6, 43, 20, 57,
        15, 34, 29, 48, 53, 26, 39, 9,
        60, 19, 46, 22, 59, 12, 33, 31,
        50, 55, 25, 36, 11, 62, 14, 35,
        28, 49, 52, 27, 38, 30, 51, 54};
    /**
     * Maps a natural position (row * 8 + column) to that coefficient's index in zigzag order. For
     * example, position 8 (row 1, column 0) maps to 2.
     */
    private static final int[] zigzag_i =
    {0, 1, 5, 6, 14, 15, 27, 28, //0-7
        2, 4, 7, 13, 16, 26, 29, 42, //8-15
        3, 8, 12, 17, 25, 30, 41, 43, //16-23
        9, 11, 18, 24, 31, 40, 44, 53, //24-31
        10, 19, 23, 32, 39, 45, 52, 54, //32-39
        20, 22, 33, 38, 46, 51, 55, 60, //40-47
        21, 34, 37, 47, 50, 56, 59, 61, //48-55
        35, 36, 48, 49, 57, 58, 62, 63};  //56-63

}
