package com.valrorio.appviewer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.valrorio.meridian.Meridian;

import java.io.File;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Starts the server replacement on a free loopback port and points the app's API setting at it. */
public final class ServerHarness {

    private static StubServer server;

    private ServerHarness() {
    }

    public static synchronized StubServer start() {
        if (server == null) {
            server = new StubServer(new File(System.getProperty("stubs.data", "stubs/data")));
            server.start(0);
        }
        Meridian.getShared().setAPIBaseUri(Uri.parse(server.getBaseUrl()));
        return server;
    }

    /** Runs the main looper until the condition holds; requests answer on background threads. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
