/*
 * The start: runs MainActivity under Robolectric, the host here, with the stand-in meter of the
 * script that -Dmeter names on the transport that -Dtransport names (usb, bluetooth or le), lets it
 * measure for -Dseconds, prints what the screen shows and writes a screenshot to -Dscreenshot.
 */
package com.alvira.starviewer.meter;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;

import com.alvira.starviewer.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MeterUsbConnection.class, MeterBluetooth.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    private static final String ADDRESS = "00:11:22:33:44:55";

    @Test
    public void run() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        String transport = System.getProperty("transport", "usb");
        String script = new String(Files.readAllBytes(Paths.get(System.getProperty("meter", "examples/thermal.txt"))),
                StandardCharsets.UTF_8);
        Thread bridge = null;
        if (transport.equals("usb")) {
            MeterUsbConnection.plug(application, Meter.parse(script));
        } else {
            Meter meter = Meter.parse(script + "\nTYPE=" + (transport.equals("le") ? "le" : "classic"));
            shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
            MeterBluetooth.pair(application, new String[] {ADDRESS}, meter);
            // only an LE meter is reached through the bridge; it would take a classic meter's readings
            if (meter.isLowEnergy())
                bridge = MeterBluetooth.runBridge(application, ADDRESS, meter);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog picker = Host.dialog();
        if (picker != null)
            shadowOf(picker).clickOnItem(0);
        Host.until(() -> false, 1000L * Integer.parseInt(System.getProperty("seconds", "5")));
        System.out.println("=== the screen shows ===\n" + Host.screen(controller.get()));
        File screenshot = new File(System.getProperty("screenshot", "target/screenshot.png"));
        Host.screenshot(controller.get(), screenshot);
        System.out.println("=== screenshot: " + screenshot + " ===");
        controller.pause().stop().destroy();
        if (bridge != null)
            bridge.interrupt();
    }
}
