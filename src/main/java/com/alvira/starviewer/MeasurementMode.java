/*
 * Measurement modes with integer ids; ids 0 to 2 also serve as mode-list indices in
 * MmCommandModeSetting.
 */
package com.alvira.starviewer;

enum MeasurementMode {
    notMeasuring (-1),
    power (0),
    energy (1),
    powerFromPulse (2),
    trackPower (3),
    trackEnergy (4);

    private final int modeId;
    MeasurementMode(int modeId) {this.modeId = modeId; }
    public int getValue() {return this.modeId; }
}
