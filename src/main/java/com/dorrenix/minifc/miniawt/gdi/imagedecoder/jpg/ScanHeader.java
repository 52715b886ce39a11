/*
 * Keeps a scan's component count and each component's id and DC/AC table slots.
 */
package com.dorrenix.minifc.miniawt.gdi.imagedecoder.jpg;

final class ScanHeader {

    int componentCount;
    ScanComponent[] components;
    private final JpegDecoder decoder;

    ScanHeader(JpegDecoder decoder) {
        this.decoder = decoder;
    }

}
