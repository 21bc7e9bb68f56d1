package com.dorviza.vepapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dorviza.stubs.ApiStub;

import org.junit.rules.ExternalResource;

import java.util.function.BooleanSupplier;

/** Runs the API stand-in for one test, points the app at it, and waits for the app's replies. */
public class StandIn extends ExternalResource {
    private ApiStub stub;

    @Override
    protected void before() throws Throwable {
        stub = ApiStub.start(0);
        System.setProperty("vms.url", stub.baseUrl());
    }

    @Override
    protected void after() {
        System.clearProperty("vms.url");
        stub.stop();
    }

    /** Runs the main looper until done holds, as replies arrive from the background requests. */
    public void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("no reply from the stand-in", done.getAsBoolean());
    }
}
