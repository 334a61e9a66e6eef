/*
 * Tests the admin's side of the game under Robolectric: registering an event, the monitoring
 * screen's player count, round clocks and player list, releasing caught players, and ending the
 * game either by hand or through the status poller. Each test gets a new GameServer from
 * Server.fresh and short, known sounds from Phone.sound. tearDown kills every poller service the
 * test started, so none runs into the next test. Two clocks run separately: Phone.passTime
 * advances the main looper, and server.passTime advances the server's game time in milliseconds.
 */
package com.welnoza.qrhunter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;

import com.welnoza.qrhunter.activity.AdminRegistEventActivity;
import com.welnoza.qrhunter.activity.GameMonitoringActivity;
import com.welnoza.qrhunter.service.RegiStatusNetworkService;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import gameserver.GameServer;

@RunWith(RobolectricTestRunner.class)
public class AdminTest {

    /**
     * Handle to this test's server; tests move its game clock forward independently of the phone's
     * looper clock.
     */
    GameServer server;

    @Before
    public void setUp() throws Exception {
        server = Server.fresh();
        Phone.sound();
    }

    @After
    public void tearDown() {
        Play.stopServices();
    }

    /** Android's showDialog creates the dialog through onCreateDialog(id, args), which Robolectric's skips. */
    static void confirm(Activity screen) {
        // Builds the dialog for the id the screen last passed to showDialog, with a null Bundle,
        // so confirm works only after the screen has asked for a dialog.
        ReflectionHelpers.callInstanceMethod(screen, "onCreateDialog",
                ClassParameter.from(int.class, shadowOf(screen).getLastShownDialogId()), ClassParameter.from(Bundle.class, null));
        // Presses the positive button of the newest AlertDialog, which is the one created just
        // above.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static int colour(ListView list, int row) {
        // Lays out the rows so getChildAt returns a view; the row index counts laid-out children,
        // and a background that is not a plain ColorDrawable fails the cast.
        shadowOf(list).populateItems();
        return ((ColorDrawable) list.getChildAt(row).findViewById(R.id.btnUserName).getBackground()).getColor();
    }

    @Test
    public void eventRegistrationSendsRewardAndRoundsThenOpensMonitoring() throws Exception {
        // Only the first picker is set, to 20; the other two keep their initial values, which
        // monitoring is then expected to show as 10:00.
        AdminRegistEventActivity registration = Play.register("300", 20);
        // Waits for any started screen; open then asserts that it is the monitoring screen.
        Phone.waitFor(() -> Phone.nextScreen(registration) != null);
        GameMonitoringActivity monitoring = Phone.open(registration, GameMonitoringActivity.class);
        Phone.waitFor(() -> "20:00".equals(Play.drawn(monitoring, "mRoundOneTimeView")));
        assertEquals("10:00", Play.drawn(monitoring, "mRoundTwoTimeView"));
        assertEquals("10:00", Play.drawn(monitoring, "mRoundThreeTimeView"));
        // Once an event exists, a new admin sign-in is expected to route straight to monitoring.
        assertEquals(GameMonitoringActivity.class.getName(), SignInTest.routed(Server.ADMIN));
    }

    @Test
    public void anEmptyRewardIsAskedForAndNothingIsSent() throws Exception {
        // No minutes are passed, so every picker keeps its initial value and only the empty reward
        // is under test.
        AdminRegistEventActivity registration = Play.register("");
        assertEquals("획득코인을 입력해주세요.", ShadowToast.getTextOfLatestToast());
        // A real sleep plus one second of looper time gives any background request a chance to
        // open a screen before the test asserts that none was opened.
        Thread.sleep(300);
        Phone.passTime(Duration.ofSeconds(1));
        assertNull(Phone.nextScreen(registration));
        assertEquals(AdminRegistEventActivity.class.getName(), SignInTest.routed(Server.ADMIN));
    }

    @Test
    public void monitoringCountsPlayersStartsTheRoundsAndListsPlayers() throws Exception {
        GameMonitoringActivity monitoring = Play.monitoring();
        // Players register by posting straight to the server, as other phones would.
        Play.player("철수", "xam");
        Play.player("영희", "5k5");
        // Starts the status poller, whose updates the player-count wait depends on.
        Play.service(RegiStatusNetworkService.class);
        Phone.waitFor(() -> "참가자 수: 2".equals(Play.drawn(monitoring, "mUserNumView")));
        // Before the start, round one shows its registered single minute.
        assertEquals("1:00", Play.drawn(monitoring, "mRoundOneTimeView"));

        monitoring.btnStart(null);
        // btnStart only asks; the game starts when the confirm dialog's positive button is
        // pressed.
        confirm(monitoring);
        View start = monitoring.findViewById(R.id.btnStart);
        Phone.waitFor(() -> start.getVisibility() == View.INVISIBLE);
        assertEquals("게임이 시작되었습니다.", ShadowToast.getTextOfLatestToast());
        // Either reading is accepted, because the first one-second tick may or may not have run
        // when the condition is checked.
        Phone.waitFor(() -> "1:59".equals(Play.drawn(monitoring, "mRoundOneTimeView")) || "2:00".equals(Play.drawn(monitoring, "mRoundOneTimeView")));
        Phone.passTime(Duration.ofSeconds(10));
        // Ten seconds after 2:00 or 1:59 the countdown should read 1:50 or 1:49; the pattern
        // accepts 1:40 through 1:50 to allow for extra ticks.
        assertTrue(Play.drawn(monitoring, "mRoundOneTimeView").matches("1:(4\\d|50)"));
        // Round two has not begun, so it still shows its full minute.
        assertEquals("1:00", Play.drawn(monitoring, "mRoundTwoTimeView"));

        // Moves the server 130 000 ms ahead; after a refresh, round one is expected to show 1:00
        // and round two to count down.
        server.passTime(130000);
        monitoring.btnRefreshRound(null);
        Phone.waitFor(() -> "1:00".equals(Play.drawn(monitoring, "mRoundOneTimeView")));
        Phone.passTime(Duration.ofSeconds(1));
        assertTrue(Play.drawn(monitoring, "mRoundTwoTimeView").matches("1:(4\\d|50)"));

        ListView list = monitoring.findViewById(R.id.listViewPlayers);
        // The refresh loads the list in the background; waiting for two rows avoids reading an
        // empty adapter.
        monitoring.btnRefreshPlayer(null);
        Phone.waitFor(() -> list.getAdapter().getCount() == 2);
        shadowOf(list).populateItems();
        View row = list.getChildAt(0);
        assertEquals("철수", ((android.widget.Button) row.findViewById(R.id.btnUserName)).getText().toString());
        assertEquals("1팀", ((android.widget.TextView) row.findViewById(R.id.txtTeamCode)).getText().toString());
        assertEquals("0", ((android.widget.TextView) row.findViewById(R.id.txtTeamHaveMoney)).getText().toString());
        // A player who has not been caught is drawn in 0xff1084fc.
        assertEquals(0xff1084fc, colour(list, 0));
    }

    @Test
    public void tappingAFrozenPlayerReleasesItAndAFailedReleaseTurnsRed() throws Exception {
        GameMonitoringActivity monitoring = Play.monitoring();
        // The catcher's unique code is kept for the capture posted below.
        String catcher = Play.player("철수", "xam");
        Play.player("영희", "5k5");
        // The monitoring screen stored the event code in the shared preferences, so it is read
        // from there.
        String event = Play.pref("EVENT_CODE");
        Play.start();
        // Moves the server 200 000 ms past the start, so the capture posted below is accepted.
        server.passTime(200000);
        Server.post("qrh_user_capture_people", "SECRET_CODE=" + Play.pref("SECRET_CODE") + "&EVENT_CODE=" + event
                + "&USER_UNIQUE_CODE=" + catcher + "&PEOPLE_CODE=5k5");

        ListView list = monitoring.findViewById(R.id.listViewPlayers);
        monitoring.btnRefreshPlayer(null);
        Phone.waitFor(() -> list.getAdapter().getCount() == 2);
        // Row 1 is the caught player, drawn in 0xffd63837.
        assertEquals(0xffd63837, colour(list, 1));
        // Tapping a player who was not caught is expected to fail: that row turns 0xffd63837 and
        // the failure toast appears.
        list.getChildAt(0).findViewById(R.id.btnUserName).performClick();
        Phone.waitFor(() -> colour(list, 0) == 0xffd63837);
        assertEquals("플레이어 상태회복에 실패했습니다. 다시 시도해주세요.", ShadowToast.getTextOfLatestToast());

        // Tapping the caught player releases it, and its row goes back to 0xff1084fc.
        list.getChildAt(1).findViewById(R.id.btnUserName).performClick();
        Phone.waitFor(() -> colour(list, 1) == 0xff1084fc);
        Server.unreachable();
        // The earlier failure left a toast with the same text, so clearing it means only a new
        // toast can pass the check below.
        ShadowToast.reset();
        // With the server unreachable, the same tap now fails.
        list.getChildAt(1).findViewById(R.id.btnUserName).performClick();
        Phone.waitFor(() -> colour(list, 1) == 0xffd63837);
        assertEquals("플레이어 상태회복에 실패했습니다. 다시 시도해주세요.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void monitoringFindsTheGameWithAnAdminCodeThatHoldsFormCharacters() throws Exception {
        GameMonitoringActivity monitoring = Play.monitoring();
        // '+' and '&' have meanings in a form-encoded body, so the password matches only if the
        // screen encodes it.
        Server.settings.setProperty("admin.password", "admin+pw&1");
        // EVENT_CODE is set to "fail", the value Play.monitoring waits to see replaced, which
        // makes the new screen look the event up again.
        monitoring.getSharedPreferences("pref", 0).edit().putString("ADMIN_PW", "admin+pw&1").putString("EVENT_CODE", "fail").commit();
        Robolectric.setupActivity(GameMonitoringActivity.class);
        Play.settled();
        // The event code found on the server has replaced "fail".
        assertTrue(Play.pref("EVENT_CODE").startsWith("E"));
    }

    @Test
    public void withNoNetworkMonitoringOpensAndKeepsItsState() throws Exception {
        GameMonitoringActivity monitoring = Play.monitoring();
        Play.player("철수", "xam");
        ListView list = monitoring.findViewById(R.id.listViewPlayers);
        monitoring.btnRefreshPlayer(null);
        // One row is loaded while the server is still reachable, so the later refresh fails on a
        // filled list.
        Phone.waitFor(() -> list.getAdapter().getCount() == 1);

        Server.unreachable();
        // From here on every request fails; the test passes if refreshing, starting and recreating
        // the screen throw nothing.
        monitoring.btnRefreshPlayer(null);
        Play.settled();
        shadowOf(list).populateItems();
        monitoring.btnStart(null);
        confirm(monitoring);
        Play.settled();
        // A start that could not reach the server leaves the start button showing.
        assertEquals(View.VISIBLE, monitoring.findViewById(R.id.btnStart).getVisibility());
        Robolectric.setupActivity(GameMonitoringActivity.class);
        Play.settled();
    }

    @Test
    public void finishAsksFirstThenEndsTheGame() throws Exception {
        GameMonitoringActivity monitoring = Play.monitoring();
        // As with start, the game ends only when the confirm dialog's positive button is pressed.
        monitoring.btnFinish(null);
        confirm(monitoring);
        View refresh = monitoring.findViewById(R.id.btnRefreshRound);
        Phone.waitFor(() -> refresh.getVisibility() == View.INVISIBLE);
        assertEquals("게임이 종료되었습니다.", ShadowToast.getTextOfLatestToast());
        // Ending the game sets the stored secret code to "fail".
        assertEquals("fail", Play.pref("SECRET_CODE"));
        // A new admin sign-in goes back to event registration.
        assertEquals(AdminRegistEventActivity.class.getName(), SignInTest.routed(Server.ADMIN));
    }

    @Test
    public void thePollerEndsTheGameOnceTheServerSaysItIsFinished() throws Exception {
        GameMonitoringActivity monitoring = Play.monitoring();
        Play.start();
        Play.service(RegiStatusNetworkService.class);
        // 400 000 ms of server time is well past three 1-minute rounds; no button is pressed, so
        // the poller has to notice the finish on its own.
        server.passTime(400000);
        View refresh = monitoring.findViewById(R.id.btnRefreshPlayer);
        // The hidden refresh button and the toast show that the screen ran its end-of-game
        // handling.
        Phone.waitFor(() -> refresh.getVisibility() == View.INVISIBLE);
        assertEquals("게임이 종료되었습니다.", ShadowToast.getTextOfLatestToast());
    }
}
