package com.cyrorix.tablet.under_body;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.cyrorix.tablet.under_body.activities.LandingActivity;
import com.cyrorix.tablet.under_body.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.LicenceServer;
import stubs.ScaleApiServer;

/**
 * Starts the app with Robolectric as its host, from a fresh install, with the licence and scale-API
 * stand-ins on this machine: SplashActivity, then the screen it starts. Screenshots go to target/screens/, the texts shown to standard output.
 * Run with: mvn -q test-compile exec:java
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-large-land")
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        LicenceServer licenceServer = new LicenceServer(LicenceServer.PORT);
        ScaleApiServer scaleApi = new ScaleApiServer(ScaleApiServer.PORT, Start.class.getResourceAsStream("/scale-api.json"));
        System.out.println("== stand-ins: licence server http://127.0.0.1:" + LicenceServer.PORT + ", scale API " + scaleApi.url());
        Host.prepare();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        show(splash, "splash");

        // The splash timer runs on its own thread and posts to the main thread after 1 s.
        Intent next = null;
        for (int i = 0; i < 50 && next == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(splash).getNextStartedActivity();
        }
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        show(landing, "landing");
        licenceServer.stop();
        scaleApi.stop();
    }

    private static void show(android.app.Activity activity, String name) throws Exception {
        Host.screenshot(activity, name);
        System.out.println("== " + activity.getClass().getSimpleName() + " (target/screens/" + name + ".png)");
        System.out.print(Host.texts(activity));
    }
}
