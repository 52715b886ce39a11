/*
 * A plain holder for a componentId with its dcTable and acTable numbers.
 */
package com.dorrenix.minifc.miniawt.gdi.imagedecoder.jpg;

final class ScanComponent {

    int componentId;
    int dcTable;
    int acTable;
}
