/*
 * Bit masks for a status word: position flags use the low 16 bits and size flags the high 16 bits.
 */
package com.alvira.starviewer;

enum XysStatus {
    positionFlags(0xffff),
    sizeFlags(0xffff0000),
    positionError(0x8000),
    sizeError(0x80000000),
    sizeAccuracyWarning(0x10000),
    noSize(0x10000000);

    private final int flagId;

    XysStatus(int flagId) {
        this.flagId = flagId;
    }

    public int getValue() {
        return flagId;
    }

}
