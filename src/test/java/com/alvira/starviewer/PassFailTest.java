/*
 * Tests the pass/fail limits. The "Pass/Fail" menu dialog holds a minimum and a maximum
 * CustomEditPassfail, plus active and beep switches. Once saved, each reading is shown as PASS or
 * FAIL, a failing reading plays a tone when beep is on, and the limits come back in the dialog of
 * a later activity. Separate tests cover the mantissa-and-prefix form of a limit and how
 * ConfigurationManager stores a maximum below the minimum.
 */
package com.alvira.starviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import com.alvira.starviewer.meter.Host;
import com.alvira.starviewer.meter.Meter;
import com.alvira.starviewer.meter.MeterUsbConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToneGenerator;

import java.nio.file.Paths;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MeterUsbConnection.class})
public class PassFailTest {
    private final Application application = RuntimeEnvironment.getApplication();

    private static AlertDialog openPassFail(MainActivity activity) {
        assertTrue(Host.menu(activity, "Pass/Fail"));
        // The dialog's content appears after the menu pick, so the test waits for the minimum
        // limit's view.
        assertTrue(Host.until(() -> Host.dialog() != null && Host.dialog().findViewById(R.id.passFailMin) != null, 2000));
        return Host.dialog();
    }

    private static EditText mantissa(AlertDialog dialog, int limit) {
        // Both limits hold an `editTextPassFail` field, so the lookup starts from the limit's own
        // view.
        return dialog.findViewById(limit).findViewById(R.id.editTextPassFail);
    }

    private static void save(MainActivity activity, String min, String max, boolean beep) {
        AlertDialog dialog = openPassFail(activity);
        mantissa(dialog, R.id.passFailMin).setText(min);
        mantissa(dialog, R.id.passFailMax).setText(max);
        ((Switch) dialog.findViewById(R.id.passFailActive)).setChecked(true);
        ((Switch) dialog.findViewById(R.id.passFailBeep)).setChecked(beep);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void eachReadingPassesOrFailsTheLimitsThatAreKept() throws Exception {
        MeterUsbConnection.plug(application, Meter.load(Paths.get("examples/thermal.txt")));
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = app.get();
        assertTrue(Host.until(() -> !Host.text(activity, R.id.txtReading).isEmpty(), 10000));
        assertEquals("", Host.text(activity, R.id.txtPassFail));

        save(activity, "1.0", "2.0", true);
        assertTrue(Host.until(() -> Host.text(activity, R.id.txtPassFail).equals("PASS"), 5000));
        // A passing reading plays no tone, even with beep on.
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());

        save(activity, "1.0", "1.1", true);
        assertTrue(Host.until(() -> Host.text(activity, R.id.txtPassFail).equals("FAIL"), 5000));
        assertFalse(ShadowToneGenerator.getPlayedTones().isEmpty());
        app.pause().stop().destroy();

        // No meter is plugged for the second activity; the limits it shows can only come from what
        // was saved.
        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog dialog = openPassFail(again.get());
        assertEquals("1.1", mantissa(dialog, R.id.passFailMax).getText().toString());
        assertTrue(((Switch) dialog.findViewById(R.id.passFailActive)).isChecked());
        again.destroy();
    }

    @Test
    public void aLimitIsAMantissaInTenthsTimesAPrefix() {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        CustomEditPassfail limit = new CustomEditPassfail(app.get(), null);
        // 0.00025 W is shown as 250.0 with the uW prefix, and reading the limit back multiplies
        // out to the same value.
        limit.setLimit("Min", 0.00025f, "W");
        assertEquals("250.0", ((EditText) limit.findViewById(R.id.editTextPassFail)).getText().toString());
        assertEquals("uW", ((Spinner) limit.findViewById(R.id.unitsSpinner)).getSelectedItem());
        assertEquals(0.00025f, limit.getLimit(), 1E-9f);
        limit.setLimit("Max", 12500f, "J");
        assertEquals("kJ", ((Spinner) limit.findViewById(R.id.unitsSpinner)).getSelectedItem());
        assertEquals(12500f, limit.getLimit(), 1E-3f);
        // 0.7 is stored a little below itself: the seek bar keeps the 700.0 that the text shows
        limit.setLimit("Max", 0.7f, "W");
        assertEquals(0.7f, limit.getLimit(), 1E-6f);

        // with a decimal comma locale, the shown limit can still be edited
        Locale locale = Locale.getDefault();
        // A German locale uses a decimal comma. The limit 0.5 W shows as 500,0 mW, and replacing
        // its first character with 6 must read back as 600 mW, i.e. 0.6 W.
        Locale.setDefault(Locale.GERMANY);
        try {
            limit.setLimit("Max", 0.5f, "W");
            ((EditText) limit.findViewById(R.id.editTextPassFail)).getText().replace(0, 1, "6");
            assertEquals(0.6f, limit.getLimit(), 1E-6f);
        } finally {
            // The default locale is restored in `finally`, so a failed assertion does not leave
            // the other tests on a German locale.
            Locale.setDefault(locale);
        }
        app.destroy();
    }

    @Test
    public void aMaximumBelowTheMinimumIsSavedAsZeroToOne() {
        ConfigurationManager configuration = new ConfigurationManager();
        // PassFailData is an inner class, so it needs an enclosing ConfigurationManager to be
        // created.
        ConfigurationManager.PassFailData data = configuration.new PassFailData();
        data.mPassFailMin = 2f;
        data.mPassFailMax = 1f;
        configuration.setPassFailData(data);
        ConfigurationManager.PassFailData saved = configuration.getPassFailData();
        // A minimum of 2 with a maximum of 1 is saved as limits 0 and 1.
        assertEquals(0f, saved.mPassFailMin, 0);
        assertEquals(1f, saved.mPassFailMax, 0);
    }
}
