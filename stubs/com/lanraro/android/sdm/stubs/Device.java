/*
 * Does the device's part under Robolectric: it boots the app, as a set-top box does, and serves its
 * HTTP API until the process is stopped, or until -Dsdm.seconds=N have passed.
 * Run: mvn -q test -Dtest=Device
 */
package com.lanraro.android.sdm.stubs;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.lanraro.android.sdm.SdmService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class Device {

    @Test
    public void serve() throws InterruptedException {
        Application application = RuntimeEnvironment.getApplication();
        application.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(getMainLooper()).idle();

        Intent started = shadowOf(application).getNextStartedService();
        if (started == null) {
            throw new IllegalStateException("BOOT_COMPLETED started no service");
        }
        ServiceController<SdmService> service = Robolectric.buildService(SdmService.class, started).create();
        System.out.println("sdm serves on http://localhost:" + SdmService.PORT + "/");

        long seconds = Long.getLong("sdm.seconds", 0);
        long end = seconds > 0 ? System.currentTimeMillis() + seconds * 1000 : Long.MAX_VALUE;
        while (System.currentTimeMillis() < end) {
            // Broadcast receivers run on the main looper, which only turns when it is idled.
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        service.destroy();
    }
}
