/*
 * Robolectric tests for the graph that MainActivity puts in its graph frame. Each test plugs a
 * scripted meter into the shadowed USB connection and starts the activity through `start`, which
 * waits for the first reading. It then picks a display from the "Display" menu dialog and inspects
 * the view placed in the frame. The tests cover three behaviours: the needle's dial follows the
 * head's range, the chosen display comes back on the next start, and the position view is offered
 * only for a beam-track head.
 */
package com.alvira.starviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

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
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MeterUsbConnection.class})
public class DisplayTest {
    // Each line pairs a command the driver sends with the meter's answer after "=". The BT answer
    // to HT gives a head with track capability, and the BI answers fill the BeamTrackInfo fields
    // checked below. The READING line's X 1.5 and Y -2.0 are the coordinates the position view
    // must end up with.
    private static final String BEAM_TRACK = "VE=*JU1.40\nII=*1 2 JUNO\nHI=*TH 123456 BT-10        00\nHT=*BT\nMM 0=*2\n"
            + "BI 1=*GAUSSIAN\nBI 2=*3 0\nBI 3=*10 10\nBI 4=*1 1\nBI 5=*4.5 4.5\nBI 6=*0.1 0.5\nBI 7=*0.5 8\nBI 8=*1 3\n"
            + "AR=*0 3.00W\nAW=*DISCRETE 1 1064\nCS=*\nREADING=*1.0E0 F 0 X 1.5 Y -2.0 S 3.0";
    private final Application application = RuntimeEnvironment.getApplication();

    // The meter is plugged before the activity is built, so the activity finds it during setup.
    // The wait for non-empty reading text shows that measuring has started, so later steps work
    // against a live driver and head.
    private ActivityController<MainActivity> start(String script) {
        MeterUsbConnection.plug(application, Meter.parse(script));
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(Host.until(() -> !Host.text(app.get(), R.id.txtReading).isEmpty(), 10000));
        return app;
    }

    // Returns null for an empty frame, so an `instanceof` check fails cleanly instead of throwing.
    private static View graph(Activity activity) {
        FrameLayout frame = activity.findViewById(R.id.graphFrame);
        return frame.getChildCount() == 0 ? null : frame.getChildAt(0);
    }

    // `display` is a row position in the dialog list, and callers pass a LayoutMode ordinal, so
    // the dialog rows must follow the enum order.
    private static void choose(Activity activity, int display) {
        assertTrue(Host.menu(activity, "Display"));
        shadowOf(Host.dialog()).clickOnItem(display);
    }

    @Test
    public void theNeedleFollowsTheRangeAndIsKeptForTheNextStart() throws Exception {
        // The path is resolved against the working directory, so the test relies on running from
        // the project root.
        String thermal = Files.readString(Paths.get("examples/thermal.txt"));
        ActivityController<MainActivity> app = start(thermal);
        // The dial maximum and the settled needle speed are checked against the range and reading
        // in the example file.
        choose(app.get(), MainActivity.LayoutMode.needle.ordinal());
        SpeedometerView needle = (SpeedometerView) graph(app.get());
        assertEquals(3.0, needle.getMaxSpeed(), 0);
        assertTrue(Host.until(() -> needle.getSpeed() > 1.1 && needle.getSpeed() < 1.3, 5000));
        // The first activity goes through its full shutdown before the second starts. The needle
        // that reappears must therefore come from state kept between activity instances, since no
        // display is chosen again.
        app.pause().stop().destroy();

        ActivityController<MainActivity> again = start(thermal);
        assertTrue(graph(again.get()) instanceof SpeedometerView);
        again.destroy();
    }

    @Test
    public void onAutoRangeTheNeedleTakesTheRangeThatFitsTheReading() throws Exception {
        String thermal = Files.readString(Paths.get("examples/thermal.txt"));
        // Changing the range answer's index from 1 to -1 asks for auto range. Every READING line
        // is removed and a single 0.2 W reading is appended. That reading fits the 300mW range, so
        // the dial becomes 300 and the text reads 200.0mW.
        ActivityController<MainActivity> app = start(thermal.replace("AR=*1 AUTO", "AR=*-1 AUTO")
                .replaceAll("READING=[^\\n]*\\n", "") + "\nREADING=*2.0E-1");
        choose(app.get(), MainActivity.LayoutMode.needle.ordinal());
        SpeedometerView needle = (SpeedometerView) graph(app.get());
        // This is a wait rather than a direct check, because the fitting range is applied only
        // once a reading arrives.
        assertTrue(Host.until(() -> needle.getMaxSpeed() == 300, 5000));
        assertEquals("200.0mW", Host.text(app.get(), R.id.txtReading));
        app.destroy();
    }

    @Test
    public void aReadingAboveAKiloWattRangeStopsTheNeedleAtItsEnd() {
        SpeedometerView needle = new SpeedometerView(application, false, Color.BLACK);
        // the 30.0kW range: 30 on the dial, 1E-3 dial units a watt
        needle.setMaxSpeed(30, "kW", 1E-3);
        // 5E4 W is 50 kW, which is 50 on this dial, past its 30. The needle stops at the end, and
        // `getSpeed` gives 30 / 1E-3 = 3E4.
        needle.setSpeed(5E4, null);
        assertEquals(3E4, needle.getSpeed(), 0);
    }

    @Test
    public void aBeamTrackHeadShowsTheBeamPosition() {
        ActivityController<MainActivity> app = start(BEAM_TRACK);
        MainActivity activity = app.get();
        // The head info is reached only through the activity's private `mDriver` field, so it is
        // read by reflection.
        BeamTrackInfo info = ((Driver) ReflectionHelpers.getField(activity, "mDriver")).Head().Info().BeamTrackInfo();
        assertEquals("GAUSSIAN", info.beamType);
        assertTrue(info.hasPosition);
        assertEquals(4.5, info.posOuterDistanceX, 0);
        assertEquals(3, info.sizeOuterDistance, 0);

        choose(activity, MainActivity.LayoutMode.position.ordinal());
        View position = graph(activity);
        assertTrue(position instanceof PositionView);
        // The test waits on `mX` because the reading can arrive after the view is created. `mY`
        // comes from the same reading, so one check suffices once `mX` matches.
        assertTrue(Host.until(() -> (float) ReflectionHelpers.getField(position, "mX") == 1.5f, 5000));
        assertEquals(-2.0f, (float) ReflectionHelpers.getField(position, "mY"), 0);
        app.destroy();
    }

    @Test
    public void positionIsNotOfferedWithoutABeamTrackHead() throws Exception {
        ActivityController<MainActivity> app = start(Files.readString(Paths.get("examples/thermal.txt")));
        assertTrue(Host.menu(app.get(), "Display"));
        // A head without track capability gets two rows, so the position display is left out of
        // the list.
        assertEquals(2, Host.dialog().getListView().getAdapter().getCount());
        app.destroy();
    }
}
