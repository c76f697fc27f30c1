/*
 * Checks the path from boot to HTTP. A BOOT_COMPLETED broadcast must make BootReceiver start
 * SdmService, and the service created from that intent must answer real HTTP requests on the
 * loopback address. The requests set the ethernet status, read it back, and ask for an unknown
 * path. The service is destroyed in the finally block so that its server stops and frees the port
 * even when an assertion fails.
 */
package com.lanraro.android.sdm;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class SdmServiceTest {

    @Test
    public void bootStartsServiceThatAnswersOverHttp() throws IOException {
        Application application = RuntimeEnvironment.getApplication();
        application.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is delivered on the main looper, so the looper must be idled before the
        // started service can be seen.
        shadowOf(getMainLooper()).idle();
        Intent started = shadowOf(application).getNextStartedService();
        assertNotNull(started);
        assertEquals(SdmService.class.getName(), started.getComponent().getClassName());

        // create runs onCreate, which starts the server on SdmService.PORT.
        ServiceController<SdmService> service = Robolectric.buildService(SdmService.class, started).create();
        try {
            assertEquals("200 {\"code\":0,\"msg\":\"success\",\"data\":{\"value\":\"open\"}}",
                    request("/get/network/ethernet/status", null));
            // A form-encoded body, as curl -d sends it, still reaches the adapter as raw JSON.
            assertEquals("200 {\"code\":0,\"msg\":\"success\"}",
                    request("/set/network/ethernet/status", "{\"value\":\"close\"}"));
            assertEquals("200 {\"code\":0,\"msg\":\"success\",\"data\":{\"value\":\"close\"}}",
                    request("/get/network/ethernet/status", null));
            // Only the three-digit status is compared, because the 404 body is plain text.
            assertEquals(404, Integer.parseInt(request("/get/unknown", null).substring(0, 3)));
        } finally {
            service.destroy();
        }
    }

    private static String request(String path, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection)
                new URL("http://127.0.0.1:" + SdmService.PORT + path).openConnection();
        if (body != null) {
            // setDoOutput makes HttpURLConnection send a POST; a request without a body stays a
            // GET.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = connection.getResponseCode();
        // For codes of 400 and above getInputStream throws, so the body is read from the error
        // stream instead.
        try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return code + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
