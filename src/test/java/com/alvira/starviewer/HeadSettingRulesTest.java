/*
 * Unit tests for the head setting objects, with no activity involved. ScriptDriver answers each
 * command from a script, and StartMeasuring only builds the head. The tests read a setting's
 * values and current index, call Set or Modify, then compare the commands the meter recorded. The
 * index the app sees can differ from the head's own number: AUTO is counted, some settings are
 * one-based, N/A entries are hidden, and modes carry their own numbers.
 */
package com.alvira.starviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HeadSettingRulesTest {
    /**
     * This is the shared thermal head script. ET 0 is the threshold query. The empty WN, WI and ET
     * answers give the set commands sent by the tests a reply.
     */
    private static final String THERMAL = "VE=*AR1.40\nII=*1 2 ARIEL\nHI=*TH 123456 3A-P         02\nHT=*TH\n"
            + "MM 0=*2\nAW=*DISCRETE 2 532 1064\nET 0=*1 0.5% 1%\nWN=*\nWI=*\nET=*\n";

    /**
     * `more` adds the range line and any extra answers each test needs on top of the shared
     * script.
     */
    private ScriptDriver thermal(String more) throws CommunicationException {
        ScriptDriver driver = new ScriptDriver(THERMAL + more);
        driver.StartMeasuring();
        return driver;
    }

    /**
     * Keeps only what was recorded after the ET 0 query, which in these scripts is what the test's
     * own Set and Modify calls sent. If ET 0 is missing, `indexOf` gives -1 and the whole list
     * comes back.
     */
    private List<String> sent(ScriptDriver driver) {
        List<String> commands = driver.meter.commands();
        return commands.subList(commands.indexOf("ET 0") + 1, commands.size());
    }

    @Test
    public void rangeCountsAutoInItsIndexes() throws CommunicationException {
        ScriptDriver driver = thermal("AR=*1 AUTO 30.0W 3.00W 300mW");
        CommandRangeSetting range = driver.Head().Range();
        assertEquals(Arrays.asList("AUTO", "30.0W", "3.00W", "300mW"), range.Values());
        // The head reports index 1, and the app's list has AUTO in front, so the current index is
        // 2, which is "3.00W".
        assertEquals(2, range.CurrentIndex());
        assertEquals(3.0, range.MaxRange(), 0);
        assertFalse(range.IsAutoRange());
        range.Set(3);
        range.Set(0);
        // App index 3 (300mW) is head index 2, hence "WN 2". App index 0 (AUTO) is sent as "WN
        // -1".
        assertEquals(Arrays.asList("WN 2", "WN -1"), sent(driver));
        assertTrue(range.IsAutoRange());
        // A 300mW range is shown in milli units, so readings are scaled by 1000.
        assertEquals(1000, range.ScaleFactor(3), 0);
        assertEquals("m", range.GetFitAutoRange(0.2).units);
        // Both 5 and 500 fit no smaller range than 30.0W. Even 500, above every range, gets the
        // largest one rather than none.
        assertEquals(30.0, range.GetFitAutoRange(5).range, 0);
        assertEquals(30.0, range.GetFitAutoRange(500).range, 0);
    }

    @Test
    public void aLuxRangeHasANominalMaximum() throws CommunicationException {
        ScriptDriver driver = new ScriptDriver("VE=*JU1.40\nII=*1 2 JUNO\nHI=*SI 1 PD300        00\nHT=*SI\nSI=*l\n"
                + "AW=*DISCRETE 1 1064\nAR=*0 100lx 10lx\nFQ 0=*1 OUT IN");
        driver.StartMeasuring();
        // This list has no AUTO entry, so index 1 is "10lx" and its nominal maximum is 10.0.
        assertEquals(10.0, driver.Head().Range().RangeNominalMaxReading(1), 0);
    }

    @Test
    public void rangeWithoutAutoAndAskedForAutoSelectsIt() throws CommunicationException {
        ScriptDriver driver = thermal("AR=*-2 AUTO 3.00W");
        // An index of -2 asks for auto while AUTO is listed. The app selects index 0 and sends "WN
        // -1" itself.
        assertEquals(0, driver.Head().Range().CurrentIndex());
        assertTrue(driver.meter.commands().contains("WN -1"));
        try {
            // Index 2 with only two entries lies past the end, and head creation throws.
            thermal("AR=*2 3.00W 300mW");
            fail();
        } catch (CommunicationException expected) {
            // the current index lies past the list
        }
    }

    @Test
    public void oneBasedSettingsSendTheirIndexPlusOne() throws CommunicationException {
        ScriptDriver driver = thermal("AR=*0 3.00W");
        ThermoHead head = (ThermoHead) driver.Head();
        assertEquals("Laser", head.Wavelength().Name());
        assertEquals(1, head.Wavelength().CurrentIndex());
        head.Wavelength().Set(0);
        head.Wavelength().Set(0);
        head.Threshold().Set(1);
        // App index 0 goes out as "WI 1" (one-based). The second Set(0) sends nothing, because
        // that entry is already current. Threshold index 1 goes out as "ET 2".
        assertEquals(Arrays.asList("WI 1", "ET 2"), sent(driver));
    }

    @Test
    public void continuousWavelengthTakesAnyValueInItsLimits() throws CommunicationException {
        // A CONTINUOUS wavelength answer turns the setting into a free value. Its name changes
        // from "Laser" to "Wavelength", and its limits come from the 190 and 20000 in the answer.
        ScriptDriver driver = new ScriptDriver(THERMAL.replace("AW=*DISCRETE 2 532 1064", "AW=*CONTINUOUS 190 20000 3 532 1064 10600")
                + "AR=*0 3.00W\nWL=*");
        driver.StartMeasuring();
        HeadSetting wavelength = ((ThermoHead) driver.Head()).Wavelength();
        assertEquals("Wavelength", wavelength.Name());
        assertTrue(wavelength.CanModify());
        assertEquals(190, wavelength.MinWavelenght());
        assertEquals(20000, wavelength.MaxWavelenght());
        assertEquals(2, wavelength.CurrentIndex());
        // Modify sends the value itself, with no index: "WL 1064".
        wavelength.Modify(1064);
        assertEquals(Arrays.asList("WL 1064"), sent(driver));
    }

    @Test
    public void modeSettingsUseTheHeadsModeNumbers() throws CommunicationException {
        // The head's mode number 14 is what the MM command carries. The test checks that App index
        // 2 maps to powerFromPulse and goes out as "MM 14".
        ScriptDriver driver = thermal("AR=*0 3.00W\nMM 0=*14\nMM=*");
        HeadSetting mode = driver.Head().Mode();
        assertEquals(MeasurementMode.power, mode.CurrentMode());
        mode.Set(2);
        assertEquals(MeasurementMode.powerFromPulse, mode.CurrentMode());
        assertEquals(2, mode.CurrentIndex());
        assertEquals("W", driver.Head().Units());
        assertTrue(driver.meter.commands().contains("MM 14"));
    }

    @Test
    public void pyroHeadSettingsFollowTheirOwnRules() throws CommunicationException {
        // In the pulse answer, N/A is dropped from the values but still counted by the head's
        // index. Head index 3 therefore becomes app index 1, and app index 0 goes out as "PL 2".
        ScriptDriver driver = new ScriptDriver("VE=*JU1.40\nII=*1 2 JUNO\nHI=*PY 1 PE10-C       02\nHT=*CP\n"
                + "SI=*W\nAR=*0 20.0mJ 2.00mJ\nAW=*DISCRETE 1 1064\nDQ 0=*1 OUT IN\nPL 0=*3 N/A 30us 1ms\n"
                + "UT 0=*420 250 1000\nFQ=*\nPL=*\nUT=*");
        driver.StartMeasuring();
        PyroHead head = (PyroHead) driver.Head();
        assertEquals(Arrays.asList("OUT", "IN"), head.Diffuser().Values());
        assertEquals(Arrays.asList("30us", "1ms"), head.Pulse().Values());
        // the head counts its N/A entry: its third entry is the second value
        assertEquals(1, head.Pulse().CurrentIndex());
        assertEquals("Min", head.Threshold().Values().get(0));
        assertEquals(2, head.Threshold().CurrentIndex());
        head.Diffuser().Set(1);
        // Inserting the diffuser sends the one-based "FQ 2" and leaves a message for the user.
        assertEquals("Diffuser should be inserted into sensor.", head.Diffuser().Message());
        head.Pulse().Set(0);
        head.Threshold().Set(3);
        head.Threshold().Set(0);
        List<String> commands = driver.meter.commands();
        // The commands are sliced after UT 0, the threshold query, because this script has no ET
        // 0.
        assertEquals(Arrays.asList("FQ 2", "PL 2", "UT 500", "UT 250"),
                commands.subList(commands.indexOf("UT 0") + 1, commands.size()));
    }
}
