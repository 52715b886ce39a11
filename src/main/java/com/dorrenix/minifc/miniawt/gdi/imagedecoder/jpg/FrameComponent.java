/*
 * Holds one frame component's sampling factors and quantization table selector.
 */
package com.dorrenix.minifc.miniawt.gdi.imagedecoder.jpg;

final class FrameComponent {

    int horizontalSampling;
    int verticalSampling;
    int quantTableId;
}
