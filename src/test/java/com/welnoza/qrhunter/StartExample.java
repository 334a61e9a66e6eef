/*
 * Drives the app through its first three screens under Robolectric and prints each one: it reports
 * the game server's port and codes, builds the splash screen, moves the clock on three seconds,
 * takes the tutorial opened from the splash, presses next, and grants the camera on the sign-in
 * screen before checking for the code button.
 */
package com.welnoza.qrhunter;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.View;

import com.welnoza.qrhunter.activity.CertificationActivity;
import com.welnoza.qrhunter.activity.SplashActivity;
import com.welnoza.qrhunter.activity.TutorialActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app on Robolectric as the phone, with the stand-in game server, and prints
 * each screen that the app opens. Run it with: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        System.out.println("game server on 127.0.0.1:" + Server.fresh().port() + " (http.proxyHost/http.proxyPort)");
        System.out.println("codes: admin " + Server.ADMIN + ", players " + Server.PLAYERS + ", sample " + Server.SAMPLE);
        Phone.sound();
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        show(splash);
        Phone.passTime(Duration.ofSeconds(3));
        TutorialActivity tutorial = Phone.open(splash, TutorialActivity.class);
        show(tutorial);
        // Calls the next-button handler directly with a null view, as a tap on that button would.
        tutorial.btnNext(null);
        CertificationActivity signIn = Phone.open(tutorial, CertificationActivity.class);
        // Delivers the camera grant with request code 3 straight to the screen, in place of the
        // system permission dialog.
        signIn.onRequestPermissionsResult(3, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        show(signIn);
        System.out.println("sign-in ready for a code: " + (signIn.findViewById(R.id.btnSecret).getVisibility() == View.VISIBLE));
    }

    static void show(Activity screen) {
        System.out.println("screen: " + screen.getClass().getSimpleName());
    }
}
