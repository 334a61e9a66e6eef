/*
 * Drives the app's background services under Robolectric against the test game server and checks
 * what they report. The location test grants location to the check screen, feeds GPSService
 * simulated fixes through fix, and reads the toasts it shows. The other two register broadcast
 * receivers, let a poller broadcast at least once, stop it, and check that no further broadcasts
 * arrive over a wait of a few seconds. Each test starts from a freshly built server in setUp, and
 * tearDown has Play stop the services.
 */
package com.welnoza.qrhunter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.welnoza.qrhunter.activity.LocationCheckActivity;
import com.welnoza.qrhunter.service.EventStatusNetworkService;
import com.welnoza.qrhunter.service.GPSService;
import com.welnoza.qrhunter.service.UserNewsNetworkService;
import com.welnoza.qrhunter.service.UserRegiNetworkService;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PollerTest {

    @Before
    public void setUp() throws Exception {
        // Server.fresh stops any server left from an earlier test, builds one with the place at
        // LAT, LNG, and points the HTTP proxy port back at it, so a test that cut the network
        // cannot leak that into the next.
        Server.fresh();
        Phone.sound();
    }

    @After
    public void tearDown() {
        Play.stopServices();
    }

    /** The phone creates the started GPS service and its GPS reports a fix at that latitude. */
    static void fix(double latitude) {
        Play.service(GPSService.class);
        // Only the latitude varies; the longitude stays at the place's LNG, so the distance comes
        // from the latitude offset alone.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(Server.LNG);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        Phone.passTime(Duration.ofSeconds(1));
    }

    @Test
    public void theLocationCheckMeasuresAFixAgainstTheGamePlace() throws Exception {
        LocationCheckActivity screen = Robolectric.setupActivity(LocationCheckActivity.class);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The grant is delivered straight to the screen, as if the user had answered the
        // permission dialog, and the next assertion expects this to have started GPSService.
        screen.onRequestPermissionsResult(2, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(GPSService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        fix(Server.LAT + 0.001);
        // Toasts are never reset in this test, so the awaited counts 2, 5, 7 and 9 are running
        // totals across the four rounds.
        Phone.waitFor(() -> ShadowToast.shownToastCount() == 2);
        double metres = Double.parseDouble(ShadowToast.getTextOfLatestToast());
        // One degree of latitude is about 111 km, so a fix 0.001 degrees north of the place is
        // about 111 metres away, inside the 100 to 120 range the toast must parse to.
        assertTrue(metres > 100 && metres < 120);
        // GPSService.mService holds the running instance; after reporting a distance it must have
        // stopped itself.
        assertTrue(shadowOf(GPSService.mService).isStoppedBySelf());

        Play.running();
        Robolectric.setupActivity(LocationCheckActivity.class);
        // An offset of 0.1 degrees is about 11 kilometres, far enough for the check to fail.
        fix(Server.LAT + 0.1);
        Phone.waitFor(() -> ShadowToast.shownToastCount() == 5);
        assertEquals("장소인증 실패", ShadowToast.getTextOfLatestToast());

        // The fix is right at the place this time, yet the check must still fail because requests
        // go to a closed port.
        Server.unreachable();
        Play.running();
        Robolectric.setupActivity(LocationCheckActivity.class);
        fix(Server.LAT);
        Phone.waitFor(() -> ShadowToast.shownToastCount() == 7);
        assertEquals("장소인증 실패", ShadowToast.getTextOfLatestToast());

        Server.reachable();
        // settings is the Properties object the running GameServer was built with; blanking the
        // place latitude gives a third case the check is expected to fail, with the network back.
        Server.settings.setProperty("place.latitude", "");
        Play.running();
        Robolectric.setupActivity(LocationCheckActivity.class);
        fix(Server.LAT);
        Phone.waitFor(() -> ShadowToast.shownToastCount() == 9);
        assertEquals("장소인증 실패", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theNewsAndRegistrationPollersStopPollingWhenTheSystemStopsThem() throws Exception {
        for (Class<? extends Service> type : Arrays.asList(UserNewsNetworkService.class, UserRegiNetworkService.class)) {
            List<Intent> heard = new CopyOnWriteArrayList<>();
            BroadcastReceiver listener = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    heard.add(intent);
                }
            };
            // Both pollers are expected to broadcast on the action "com.welnoza.qrhunter"; a new
            // receiver and list per service keep the two counts apart, and unregistering at the
            // end of the loop stops the first receiver from hearing the second poller.
            RuntimeEnvironment.getApplication().registerReceiver(listener, new IntentFilter("com.welnoza.qrhunter"));
            ServiceController<? extends Service> poller = Robolectric.buildService(type).create();
            // Waiting for the first broadcast proves the poller is running before it is destroyed.
            Phone.waitFor(() -> !heard.isEmpty());
            poller.destroy();
            // The short sleep and flush let a broadcast already under way land before the baseline
            // is taken, so it is not mistaken for polling after destruction.
            Thread.sleep(300);
            Phone.waitFor(() -> true);
            int count = heard.size();
            // 3.5 seconds with no new broadcast is taken as proof the poll loop ended; the
            // assertion message names the service that kept broadcasting.
            Thread.sleep(3500);
            Phone.waitFor(() -> true);
            assertEquals(type.getSimpleName(), count, heard.size());
            RuntimeEnvironment.getApplication().unregisterReceiver(listener);
        }
    }

    @Test
    public void theEventStatusPollerBroadcastsTheGameStatusUntilItIsKilled() throws Exception {
        String secret = Play.game();
        // The secret is stored in the "pref" preferences before the service starts, since the test
        // gives the poller no other source for it.
        RuntimeEnvironment.getApplication().getSharedPreferences("pref", 0).edit().putString("SECRET_CODE", secret).commit();
        List<String> statuses = new CopyOnWriteArrayList<>();
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getStringExtra("EVENT_STATUS"));
            }
        }, new IntentFilter(EventStatusNetworkService.BROADCAST_ACTION_USER_CHECK_EVENT));
        EventStatusNetworkService poller = Play.service(EventStatusNetworkService.class);
        // Statuses are awaited in order: "0" before the start, "1" after Play.start, "3" after the
        // finish post; contains is used because a status may be broadcast many times.
        Phone.waitFor(() -> statuses.contains("0"));
        Play.start();
        Phone.waitFor(() -> statuses.contains("1"));
        Server.post("qrh_admin_game_finish", "SECRET_CODE=" + secret);
        Phone.waitFor(() -> statuses.contains("3"));

        // ServiceKill is called on the static instance and must make the service stop itself; the
        // two equal waits then check that the count stays put.
        EventStatusNetworkService.mService.ServiceKill();
        assertTrue(shadowOf(poller).isStoppedBySelf());
        Thread.sleep(1500);
        Phone.waitFor(() -> true);
        int heard = statuses.size();
        Thread.sleep(1500);
        Phone.waitFor(() -> true);
        assertEquals(heard, statuses.size());
    }
}
