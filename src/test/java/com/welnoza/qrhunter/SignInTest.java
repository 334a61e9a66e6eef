/*
 * Checks where the sign-in screen sends each kind of secret code against the test game server:
 * admin, player and sample codes, wrong or empty codes, and a lost network. signIn opens the
 * screen, makes sure the send button is shown by granting the camera if needed, and clicks it;
 * routed wraps that and reduces the outcome to one string, the started screen's class name or the
 * latest toast's text, which each test compares. Play.game creates a game between two sign-ins to
 * show the route changing once one exists.
 */
package com.welnoza.qrhunter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Service;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;

import com.welnoza.qrhunter.activity.AdminRegistEventActivity;
import com.welnoza.qrhunter.activity.CertificationActivity;
import com.welnoza.qrhunter.activity.GameActivity;
import com.welnoza.qrhunter.activity.GameMonitoringActivity;
import com.welnoza.qrhunter.activity.RegiQrNameActivity;
import com.welnoza.qrhunter.service.EventStatusNetworkService;
import com.welnoza.qrhunter.service.RegiStatusNetworkService;
import com.welnoza.qrhunter.service.UserNewsNetworkService;
import com.welnoza.qrhunter.service.UserRegiNetworkService;
import com.welnoza.qrhunter.utils.CustomSharedPre;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Before
    public void setUp() throws Exception {
        Server.fresh();
        Phone.sound();
    }

    /** Opens sign-in, has the phone grant the camera, and sends the code. */
    static CertificationActivity signIn(String code) throws Exception {
        CertificationActivity screen = Robolectric.setupActivity(CertificationActivity.class);
        View button = screen.findViewById(R.id.btnSecret);
        // The send button is shown only once the camera is granted; if it is hidden, the grant is
        // delivered straight to the screen, and the assertion after fails if the button is still
        // hidden.
        if (button.getVisibility() != View.VISIBLE) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        screen.onRequestPermissionsResult(3, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        }
        assertEquals(View.VISIBLE, button.getVisibility());
        ((EditText) screen.findViewById(R.id.editTextSecret)).setText(code);
        button.performClick();
        return screen;
    }

    static String routed(String code) throws Exception {
        // Clearing toasts first lets the wait tell a fresh toast from an earlier one.
        ShadowToast.reset();
        CertificationActivity screen = signIn(code);
        // Sign-in ends in either a started screen or a toast, so the wait accepts whichever comes
        // first.
        Phone.waitFor(() -> Phone.nextScreen(screen) != null || ShadowToast.getLatestToast() != null);
        String next = Phone.nextScreen(screen);
        // Consumes the started activity so that a later routed call does not report it again.
        shadowOf(screen).getNextStartedActivity();
        // A started screen wins over a toast; for the code "nope" the result is the failed-login
        // toast text.
        return next != null ? next : ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void adminGoesToEventRegistrationUntilAGameIsCreatedThenToMonitoring() throws Exception {
        assertEquals(AdminRegistEventActivity.class.getName(), routed(Server.ADMIN));
        // Creating a game changes the admin's route from event registration to monitoring.
        Play.game();
        assertEquals(GameMonitoringActivity.class.getName(), routed(Server.ADMIN));
    }

    @Test
    public void playerWaitsForAGameThenGoesToStickerRegistration() throws Exception {
        assertEquals("아직 게임이 생성되지 않았습니다.", routed(Server.PLAYERS));
        String secret = Play.game();
        assertEquals(RegiQrNameActivity.class.getName(), routed(Server.PLAYERS));
        // A player routed to registration has the created game's secret stored under SECRET_CODE.
        assertEquals(secret, CustomSharedPre.GetShared(RuntimeEnvironment.getApplication(), "SECRET_CODE"));
    }

    @Test
    public void sampleCodeOpensTheSampleGameWithItsCodes() throws Exception {
        assertEquals(GameActivity.class.getName(), routed(Server.SAMPLE));
        // The sample code stores fixed codes, not the secret of a created game.
        assertEquals("treasure", CustomSharedPre.GetShared(RuntimeEnvironment.getApplication(), "SECRET_CODE"));
        assertEquals("xam", CustomSharedPre.GetShared(RuntimeEnvironment.getApplication(), "USER_QR_CODE"));
    }

    @Test
    public void wrongAndEmptyCodesEachGiveTheirToast() throws Exception {
        assertEquals("로그인에 실패했습니다. 비밀코드를 다시 확인하세요.", routed("nope"));
        ShadowToast.reset();
        // An empty code gets a different toast from a wrong one.
        assertEquals("관리자가 게임 생성을 하지 않았습니다. 빨리 생성하라고 쪼아주세요.", routed(""));
    }

    @Test
    public void withNoNetworkSignInSaysSo() throws Exception {
        // The proxy port now points at a closed port, so the request fails and sign-in shows the
        // network-problem text.
        Server.unreachable();
        assertEquals(Server.NO_NETWORK, routed(Server.ADMIN));
    }

    @Test
    public void signInStopsThePollersLeftRunning() throws Exception {
        List<Service> left = Arrays.asList(Play.service(EventStatusNetworkService.class), Play.service(UserNewsNetworkService.class),
                Play.service(RegiStatusNetworkService.class), Play.service(UserRegiNetworkService.class));
        // Only opening the sign-in screen happens between starting the four pollers and checking
        // that each stopped itself; the assertion message names any that did not.
        Robolectric.setupActivity(CertificationActivity.class);
        for (Service poller : left) {
            assertTrue(poller.getClass().getSimpleName(), shadowOf(poller).isStoppedBySelf());
        }
        // Stopped by hand because this class has no @After method.
        Play.stopServices();
    }
}
