/*
 * Unit tests for how the driver reads the meter's text. `processTextData` turns one answer into a
 * CsReading, or null when the answer is not an accepted reading. HeadInfo turns the HI and HT
 * answers into a head type and its capabilities. DeviceInfo splits the version and identity
 * answers into name, version and serial number.
 */
package com.alvira.starviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReadingRulesTest {
    /**
     * JUnit makes a new instance per test, so each test gets a fresh driver. Within a test, the
     * calls share its state, which the repeated-timestamp check relies on.
     */
    private final ScriptDriver driver = new ScriptDriver("");

    @Test
    public void statusWordsBecomeStatuses() {
        CsReading battery = driver.processTextData("*BAT 20\r", 0, false);
        assertEquals(Status.battery, battery.status);
        assertEquals(20, battery.battery, 0);
        assertEquals(Status.overrange, driver.processTextData("*OVER\r", 0, false).status);
        // With the third argument true, the same OVER answer becomes wayOverrange.
        assertEquals(Status.wayOverrange, driver.processTextData("*OVER\r", 0, true).status);
        assertEquals(Status.energyPeakOver, driver.processTextData("*PEAK OVER\r", 0, false).status);
        // An answer that is neither a reading nor a status word gives null.
        assertNull(driver.processTextData("*CONTINUOUS 190\r", 0, false));
    }

    @Test
    public void positionAndSizeFollowTheirErrorBits() {
        CsReading reading = driver.processTextData("*1.5E-3 F 0 X 1.25 Y -0.5 S 2.0\r", 0, false);
        assertEquals(1.5E-3, reading.reading, 1E-12);
        assertEquals(1.25, reading.xPosition, 0);
        assertEquals(-0.5, reading.yPosition, 0);
        assertEquals(2.0, reading.size, 0);
        // both error bits set: no X, Y or S needed; hex digits above 9 must parse
        CsReading errors = driver.processTextData("*1.5E-3 F 8000800a\r", 0, false);
        // The F field is kept as an unsigned value. 0x8000800a is above the int range, so it is
        // compared as a long.
        assertEquals(0x8000800aL, errors.xysStatus);
        assertTrue(Double.isInfinite(errors.xPosition));
        // position valid but Y missing, or size valid but S missing: dropped
        assertNull(driver.processTextData("*1.5E-3 F 80000000 X 1.25\r", 0, false));
        assertNull(driver.processTextData("*1.5E-3 F 8000\r", 0, false));
    }

    @Test
    public void checksumAndRepeatedTimestampsDropReadings() {
        assertEquals(1, driver.processTextData("*1 ~5B", 0, false).reading, 0);
        // The same reading with a different checksum is dropped.
        assertNull(driver.processTextData("*1 ~5C", 0, false));
        assertEquals(2, driver.processTextData("*2 T 1F", 0, false).reading, 0);
        // The same timestamp again is dropped, because the driver remembers the previous one from
        // the call just before.
        assertNull(driver.processTextData("*2 T 1F", 0, false));
    }

    @Test
    public void headAndDeviceAreIdentified() throws CommunicationException {
        HeadInfo thermal = new HeadInfo(new HeadInfoResponses("*TH 123456 3A-P         12\r\n", "*TH\r\n"));
        assertEquals(HeadType.headRP, thermal.headType);
        assertTrue(thermal.hasEnergyCapability);
        HeadInfo beamTrack = new HeadInfo(new HeadInfoResponses("*TH 123456 BT-10        00\r\n", "*BT\r\n"));
        assertEquals(HeadType.headThermoBT, beamTrack.headType);
        assertTrue(beamTrack.hasTrackCapability);
        assertEquals(HeadType.headPyroCP, new HeadInfo(new HeadInfoResponses("*PY 1 PE10-C       00", "*CP")).headType);
        assertEquals(HeadType.headPD, new HeadInfo(new HeadInfoResponses("*SI 1 PD300        00", "*SI")).headType);
        try {
            // A malformed HI answer fails as a connection error rather than giving an unknown
            // head.
            new HeadInfo(new HeadInfoResponses("*1 23 headless", "*TH"));
            fail();
        } catch (CommunicationException expected) {
            assertEquals(CommunicationResult.connectionError, expected.getResult());
        }

        DeviceInfo device = new DeviceInfo("*AR1.33\r\n", "*93345 678 AR501-M\r\n");
        // The version is the VE answer without its two-letter prefix, and the serial number is the
        // middle field of the identity answer.
        assertEquals("1.33", device.version);
        assertEquals("678", device.serialNumber);
        assertTrue(device.IsArielDevice());
        assertFalse(device.IsQuasarDevice());
        DeviceInfo spaced = new DeviceInfo("*OE V01.04\r\n", "*85632 OEM100 Quasar\r\n");
        // A space between the prefix and the version is skipped, so the prefix is still "OE".
        assertEquals("OE", spaced.shortName);
        assertEquals("V01.04", spaced.version);
        assertTrue(spaced.IsQuasarDevice());
    }
}
