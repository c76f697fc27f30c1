/*
 * Runs an HTTP server on port 8088 for as long as the service lives: onCreate builds it around an
 * AdapterFactory and starts it, and onDestroy stops it. Each request has its body read as raw
 * UTF-8 text, and then its URI and that text go to AdapterFactory.match. A null answer becomes
 * 404, and any other string is returned as JSON with 200. The server exists only in mServer, so
 * nothing listens before onCreate or after onDestroy.
 */
package com.lanraro.android.sdm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.lanraro.android.sdm.adapter.AdapterFactory;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import fi.iki.elonen.NanoHTTPD;

/**
 * Serves the adapters over HTTP: the request path names the job, the raw body is its JSON.
 */
public class SdmService extends Service {
    private static final String TAG = "SdmService";

    public static final int PORT = 8088;

    private HttpServer mServer;

    @Override
    public void onCreate() {
        super.onCreate();
        mServer = new HttpServer(new AdapterFactory(this));
        try {
            mServer.start();
        } catch (IOException e) {
            // A failed start is only logged, so the service stays up with nothing listening until
            // it is created again.
            Log.e(TAG, "onCreate: cannot serve on port " + PORT, e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if its process is killed, which
        // brings the server back up through onCreate.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Null because the service only serves HTTP and cannot be bound.
        return null;
    }

    @Override
    public void onDestroy() {
        mServer.stop();
        super.onDestroy();
    }

    private static class HttpServer extends NanoHTTPD {
        private final AdapterFactory mAdapterFactory;

        HttpServer(AdapterFactory adapterFactory) {
            super(PORT);
            mAdapterFactory = adapterFactory;
        }

        @Override
        public Response serve(IHTTPSession session) {
            String body;
            try {
                body = readBody(session);
            } catch (IOException e) {
                // A body shorter than its Content-Length ends here as a 400 that carries the
                // message from readBody.
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, e.getMessage());
            }

            String response = mAdapterFactory.match(session.getUri(), body);
            if (response == null) {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
            }
            return newFixedLengthResponse(Response.Status.OK, "application/json", response);
        }

        /**
         * The raw body as text, whatever its content type; null when there is none.
         */
        private static String readBody(IHTTPSession session) throws IOException {
            // NanoHTTPD keys headers by their lower-case names. A missing header or a zero length
            // gives null, so a GET request reaches match with a null body.
            String length = session.getHeaders().get("content-length");
            int size = length == null ? 0 : Integer.parseInt(length.trim());
            if (size <= 0) {
                return null;
            }
            byte[] bytes = new byte[size];
            InputStream in = session.getInputStream();
            int read = 0;
            // read may return fewer bytes than asked for, so the loop runs until the declared
            // length is filled; a negative count means the stream ended first.
            while (read < size) {
                int n = in.read(bytes, read, size - read);
                if (n < 0) {
                    throw new IOException("Body ends before its Content-Length");
                }
                read += n;
            }
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }
}
