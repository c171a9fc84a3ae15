/*
 * Checks what MyService broadcasts once started. A receiver registered for MyService.NOTIFICATION
 * collects each intent, and the service is created and started twice. The test then checks the
 * sample rate, the date and sine value each sample carries, and that no samples follow
 * destruction.
 */
package com.alvira.starviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.alvira.starviewer.meter.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {

    @Test
    public void theStartedServiceBroadcastsASineSampleEveryHalfSecondUntilDestroyed() {
        Application application = RuntimeEnvironment.getApplication();
        final List<Intent> samples = new ArrayList<>();
        application.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                samples.add(intent);
            }
        }, new IntentFilter(MyService.NOTIFICATION));
        // started twice, as a redelivered intent does: still one sample every 500 ms
        ServiceController<MyService> service = Robolectric.buildService(MyService.class).create()
                .startCommand(0, 1).startCommand(0, 2);

        // A condition that is never true just lets 1200 ms pass. At 500 ms a sample, that allows
        // about two samples. A limit of 3 shows the second start did not add a second timer, which
        // would give about four.
        Host.until(() -> false, 1200);
        assertTrue(samples.size() <= 3);
        assertTrue(Host.until(() -> samples.size() >= 3, 3000));
        assertNotNull(samples.get(0).getSerializableExtra(MyService.MEASURING_DATE));
        // Sample n carries sin(n / 5): 0.2 for the first and 0.4 for the second. The default of 9
        // lies outside the sine's range, so a missing extra fails.
        assertEquals(Math.sin(1 / 5.0), samples.get(0).getDoubleExtra(MyService.MEASURING_DATA, 9), 1E-12);
        assertEquals(Math.sin(2 / 5.0), samples.get(1).getDoubleExtra(MyService.MEASURING_DATA, 9), 1E-12);

        service.destroy();
        // The 700 ms pause lets a sample already on its way land before the count is taken. After
        // that, 1200 ms must pass with no new sample.
        Host.until(() -> false, 700);
        int sent = samples.size();
        Host.until(() -> false, 1200);
        assertEquals(sent, samples.size());
    }
}
