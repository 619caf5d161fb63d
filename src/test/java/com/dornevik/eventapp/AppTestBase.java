package com.dornevik.eventapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import com.dornevik.eventapp.bibclaim.BibClaimManager;

import nl.jalnedex.core.activity.PermissionsManager;

import stubs.api.StubApiServer;

/**
 * Base of the job tests: the app starts from its manifest (EventApp), with the API stand-in on
 * the port that the host strings name.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @BeforeClass
    public static void startApi() {
        StubApiServer.start(StubApiServer.DEFAULT_PORT);
    }

    @AfterClass
    public static void stopApi() {
        StubApiServer.stop();
    }

    /**
     * A new process reads the bib claims from its (here fresh) files and has asked for no
     * permission yet; the static cache and flags would keep an earlier test's.
     */
    @Before
    public void startAsANewProcess() {
        ReflectionHelpers.setStaticField(BibClaimManager.class, "bibClaims", null);
        PermissionsManager.resetAskingForPermissions();
    }

    /** The next activity started, past the system's permission requests (a new process asks for location on its maps). */
    public static Intent nextStarted(Activity activity) {
        Intent next;
        do {
            next = shadowOf(activity).getNextStartedActivity();
        } while (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction()));
        return next;
    }

    /** Runs the main looper until the condition holds (network answers arrive on other threads). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.nanoTime() + 10_000_000_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) return;
            if (System.nanoTime() > end) throw new AssertionError("Timed out waiting");
            Thread.sleep(20);
        }
    }
}
