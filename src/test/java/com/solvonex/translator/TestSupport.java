package com.solvonex.translator;

import android.os.Looper;

import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import localserver.LocalServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the device for the tests: starts the local stand-in server once and points the HTTP
 * stand-in at it, and runs the main looper while the app's requests come back.
 */
public final class TestSupport {
    public static LocalServer server;

    private TestSupport() {
    }

    public static synchronized LocalServer startServer() {
        if (server == null) {
            server = LocalServer.start(0);
        }
        System.setProperty("translator.server.url", server.baseUrl());
        return server;
    }

    /** Runs the main looper, advancing its clock by a step at a time, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.nanoTime() + Duration.ofSeconds(20).toNanos();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            looper.idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
