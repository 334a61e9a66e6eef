/*
 * Walks a player through sticker registration against the test game server: signing in, getting a
 * unique code once the camera is granted, saving a name, scanning a sticker, clearing it, and
 * going on through the sticker page to the ready room and into the game. Each test gets a fresh
 * server and a created game whose secret code is kept in secret, and reads results from toasts,
 * views, the phone's stored preferences and, once, a direct server post. Server.unreachable and
 * Server.reachable switch the network off and on around the failure cases, and tearDown stops
 * services left running.
 */
package com.welnoza.qrhunter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;
import com.welnoza.qrhunter.activity.CertificationActivity;
import com.welnoza.qrhunter.activity.GameActivity;
import com.welnoza.qrhunter.activity.RegiAddTeamActivity;
import com.welnoza.qrhunter.activity.RegiQrNameActivity;
import com.welnoza.qrhunter.activity.RegiReadyActivity;
import com.welnoza.qrhunter.activity.RegiStickerActivity;
import com.welnoza.qrhunter.service.UserRegiNetworkService;
import com.welnoza.qrhunter.service.UserRegiParcerable;
import com.welnoza.qrhunter.utils.CustomSharedPre;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    /**
     * Secret code of the game Play.game creates in setUp; used for direct server posts and for
     * seeding the preferences by hand.
     */
    String secret;

    @Before
    public void setUp() throws Exception {
        Server.fresh();
        Phone.sound();
        secret = Play.game();
    }

    @After
    public void tearDown() {
        Play.stopServices();
    }

    /**
     * Reads a TextView's text by id; it throws if the view is missing or is not a TextView.
     */
    static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Joins the text of each chip in the team box with one space and trims the end, so chips
     * 1-1.철수 and 1-2.영희 give "1-1.철수 1-2.영희" and a box with no children gives an empty result.
     * Every child must be a TextView.
     */
    static String chips(RegiReadyActivity ready) {
        FlexboxLayout box = ready.findViewById(R.id.flexbox_myteam);
        StringBuilder chips = new StringBuilder();
        for (int i = 0; i < box.getChildCount(); i++) {
            chips.append(((TextView) box.getChildAt(i)).getText()).append(' ');
        }
        return chips.toString().trim();
    }

    @Test
    public void stickerRegistrationGetsACodeStoresTheNameAndRegistersTheSticker() throws Exception {
        CertificationActivity signIn = SignInTest.signIn(Server.PLAYERS);
        // Sign-in must have routed somewhere before the name screen is opened in its place.
        Phone.waitFor(() -> Phone.nextScreen(signIn) != null);
        // With the camera denied first, the name screen must not obtain a unique code, so the
        // stored value reads "fail" until the grant below.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        RegiQrNameActivity screen = Phone.open(signIn, RegiQrNameActivity.class);
        // The sleep and the short time step give the screen's startup work a chance to run before
        // checking that no code was stored.
        Thread.sleep(300);
        Phone.passTime(Duration.ofMillis(10));
        assertEquals("fail", Play.pref("USER_UNIQUE_CODE"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Delivering the grant straight to the screen is what leads to fetching the unique code,
        // which the next wait expects to replace "fail".
        screen.onRequestPermissionsResult(3, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        Phone.waitFor(() -> !"fail".equals(Play.pref("USER_UNIQUE_CODE")));

        // Play.player sets up 가온 on sticker xam, so this phone can save the name locally but a
        // scan under it gets the name-in-use toast.
        Play.player("가온", "xam");
        ((EditText) screen.findViewById(R.id.editUserName)).setText("가온");
        screen.btnUserName(null);
        assertEquals("이름이 저장되었습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals("가온", Play.pref("USER_NAME"));
        screen.btnQrScan(null);
        Play.scan(screen, "wxr");
        Phone.waitFor(() -> "이미 사용 중인 이름입니다.".equals(ShadowToast.getTextOfLatestToast()));
        // After that attempt, a scan under another name is refused with the init-first toast until
        // btnInit clears the registration.
        Play.scanAs(screen, "철수", "wxr");
        assertEquals("이미 스티커가 등록되었습니다. 초기화 후 다시 등록해주세요.", ShadowToast.getTextOfLatestToast());
        screen.btnInit(null);
        Phone.waitFor(() -> "등록이 삭제되었습니다.".equals(ShadowToast.getTextOfLatestToast()));

        Play.scanAs(screen, "철수", "wxr");
        View next = screen.findViewById(R.id.btnNext);
        // Next becomes visible only once the server accepts the registration; the shown number 1-2
        // and the stored team number 2 are the values this fresh server gives here.
        Phone.waitFor(() -> next.getVisibility() == View.VISIBLE);
        assertEquals("등록이 완료되었습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals("철수", text(screen.getWindow().getDecorView(), R.id.txtMyName));
        assertEquals("1-2", text(screen.getWindow().getDecorView(), R.id.txtMyNumber));
        assertEquals("2", Play.pref("USER_TEAM_NUMBER"));

        screen.btnInit(null);
        // Init hides Next again, blanks the shown name and clears the stored QR code; the direct
        // post then checks the server side, Server.value taking the text of the first UPDATE
        // element of the answer, which must be 0 for wxr.
        Phone.waitFor(() -> next.getVisibility() == View.INVISIBLE);
        assertEquals("", text(screen.getWindow().getDecorView(), R.id.txtMyName));
        assertEquals("fail", Play.pref("USER_QR_CODE"));
        assertEquals("0", Server.value(Server.post("qrh_user_regist_check_already", "SECRET_CODE=" + secret
                + "&USER_QR_CODE=wxr&USER_UNIQUE_CODE=" + Play.pref("USER_UNIQUE_CODE")), "UPDATE"));
    }

    @Test
    public void aHeldStickerANameMissingAndACancelledScanEachGiveTheirToast() throws Exception {
        Play.player("영희", "xam");
        // Play.registering with an empty name gets the re-enter-name toast before any scan.
        RegiQrNameActivity screen = Play.registering("", "xam");
        assertEquals("이름을 다시 입력해주세요.", ShadowToast.getTextOfLatestToast());
        screen.btnQrScan(null);
        // A null scan result gets the scan-again toast.
        Play.scan(screen, null);
        assertEquals("QR코드를 다시 스캔해주세요.", ShadowToast.getTextOfLatestToast());

        Play.scanAs(screen, "철수", "xam");
        // Scanning a sticker another player holds names that holder in the toast, and the phone
        // keeps no QR code.
        Phone.waitFor(() -> "다른 참가자가 등록한 스티커입니다: 영희".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("fail", Play.pref("USER_QR_CODE"));
    }

    @Test
    public void aRegisteredPlayerGoesStraightOnToTheStickerPageThenToTheReadyRoom() throws Exception {
        RegiQrNameActivity first = Play.registering("철수", "xam");
        // Wait until the first registration is accepted, then open the name screen again as a
        // returning player.
        Phone.waitFor(() -> first.findViewById(R.id.btnNext).getVisibility() == View.VISIBLE);
        RegiQrNameActivity again = Robolectric.setupActivity(RegiQrNameActivity.class);
        // A registered player is sent on from the name screen to the sticker page without scanning
        // again.
        Phone.waitFor(() -> RegiStickerActivity.class.getName().equals(Phone.nextScreen(again)));
        RegiStickerActivity sticker = Phone.open(again, RegiStickerActivity.class);
        assertEquals(View.INVISIBLE, sticker.findViewById(R.id.btnNext).getVisibility());
        // Five seconds on the sticker page is what the later open depends on: afterwards the name
        // screen routes straight to the ready room.
        Phone.passTime(Duration.ofSeconds(5));

        RegiQrNameActivity later = Robolectric.setupActivity(RegiQrNameActivity.class);
        Phone.waitFor(() -> RegiReadyActivity.class.getName().equals(Phone.nextScreen(later)));
    }

    @Test
    public void stickerPageShowsTheNumberOpensNextAfterFiveSecondsAndInitGoesBack() throws Exception {
        RegiQrNameActivity registration = Play.registering("철수", "xam");
        Phone.waitFor(() -> registration.findViewById(R.id.btnNext).getVisibility() == View.VISIBLE);
        registration.btnNext(null);
        RegiStickerActivity sticker = Phone.open(registration, RegiStickerActivity.class);
        assertEquals("철수", text(sticker.getWindow().getDecorView(), R.id.txtMyName));
        assertEquals("1-1", text(sticker.getWindow().getDecorView(), R.id.txtMyNumber));
        View next = sticker.findViewById(R.id.btnNext);
        // Next is still hidden at four seconds and shown at five, so the delay lies between the
        // two.
        Phone.passTime(Duration.ofSeconds(4));
        assertEquals(View.INVISIBLE, next.getVisibility());
        Phone.passTime(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, next.getVisibility());
        sticker.btnNext(null);
        Phone.open(sticker, RegiReadyActivity.class);

        // A sticker page opened after the first visit shows Next at once, with no five-second
        // wait.
        RegiStickerActivity seen = Robolectric.setupActivity(RegiStickerActivity.class);
        assertEquals(View.VISIBLE, seen.findViewById(R.id.btnNext).getVisibility());
        // Init from the sticker page clears the QR code and returns to the name screen.
        seen.btnInit(null);
        Phone.waitFor(() -> RegiQrNameActivity.class.getName().equals(Phone.nextScreen(seen)));
        assertEquals("fail", Play.pref("USER_QR_CODE"));

        RegiStickerActivity gone = Robolectric.setupActivity(RegiStickerActivity.class);
        // With the stored secret code replaced, the delete request fails and the screen reports
        // it.
        CustomSharedPre.putSharedPreference(gone, "SECRET_CODE", "S0000000");
        gone.btnInit(null);
        Phone.waitFor(() -> "삭제에 실패했습니다.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void readyRoomListsTheTeamAndJoinsTheGameWhenTheAdminStartsIt() throws Exception {
        RegiReadyActivity ready = Play.ready("철수", "xam");
        assertEquals("1-1", text(ready.getWindow().getDecorView(), R.id.txtMyNumber));
        // The registration poller is started by hand, and the ready room's team list is expected
        // to fill while it runs.
        Play.service(UserRegiNetworkService.class);
        Phone.waitFor(() -> "1-1.철수".equals(chips(ready)));
        Play.player("영희", "wxr");
        // 영희 and 민수 are added on stickers wxr and 5k5, yet only 영희 is expected to join the list.
        Play.player("민수", "5k5");
        Phone.waitFor(() -> "1-1.철수 1-2.영희".equals(chips(ready)));

        Server.unreachable();
        // A hand-made broadcast with status "1" and an empty list is sent while the server is
        // unreachable; the room must not move on, shown by no next screen once things settle.
        ready.sendBroadcast(new Intent("com.welnoza.qrhunter").putExtra("EVENT_STATUS", "1")
                .putParcelableArrayListExtra("USER_REGI_LIST", new ArrayList<UserRegiParcerable>()));
        Play.settled();
        assertNull(Phone.nextScreen(ready));
        Server.reachable();
        Play.start();
        // With the network back, Play.start makes the room open GameActivity and store an event
        // code beginning with E.
        Phone.waitFor(() -> GameActivity.class.getName().equals(Phone.nextScreen(ready)));
        assertTrue(Play.pref("EVENT_CODE").startsWith("E"));
    }

    @Test
    public void withNoCameraInitStillReachesTheServerAndWithNoNetworkEachStepSaysItFailed() throws Exception {
        // The secret is stored directly because this test skips sign-in.
        RuntimeEnvironment.getApplication().getSharedPreferences("pref", 0).edit().putString("SECRET_CODE", secret).commit();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        RegiQrNameActivity denied = Robolectric.setupActivity(RegiQrNameActivity.class);
        // The camera is denied, so no unique code is fetched, yet btnInit must still reach the
        // server and report the delete.
        denied.onRequestPermissionsResult(3, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        denied.btnInit(null);
        Phone.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("등록이 삭제되었습니다.", ShadowToast.getTextOfLatestToast());

        Server.unreachable();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        RegiQrNameActivity screen = Robolectric.setupActivity(RegiQrNameActivity.class);
        // The network is cut before this screen is set up, so the unique-code request fails and
        // the stored code stays "fail".
        Play.settled();
        assertEquals("fail", Play.pref("USER_UNIQUE_CODE"));
        // Resetting toasts before each step makes getLatestToast null until that step shows its
        // own toast, so each wait catches only the new one.
        ShadowToast.reset();
        screen.btnInit(null);
        Phone.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("삭제에 실패했습니다.", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // Scanning with no network gives the registration-failed toast that asks to init and
        // retry.
        Play.scanAs(screen, "철수", "xam");
        Phone.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("등록에 실패했습니다. 초기화 후 다시 등록해주세요.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void readyRoomInitGoesBackAndAddMyTeamOpensItsDialog() throws Exception {
        RegiReadyActivity ready = Play.ready("철수", "xam");
        // Add-my-team opens RegiAddTeamActivity, whose dialog is shown at once and closed by its
        // close button.
        ready.btnAddMyTeam(null);
        RegiAddTeamActivity add = Phone.open(ready, RegiAddTeamActivity.class);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnClose).performClick();
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());

        // Init from the ready room returns to the name screen and also clears the stored name.
        ready.btnInit(null);
        Phone.waitFor(() -> RegiQrNameActivity.class.getName().equals(Phone.nextScreen(ready)));
        assertEquals("fail", Play.pref("USER_NAME"));
    }
}
