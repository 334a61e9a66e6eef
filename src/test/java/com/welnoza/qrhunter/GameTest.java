/*
 * Tests the player's game screen: the stages and their tutorial popups, scanning treasures,
 * catching other teams, being frozen and released, warning cards, the news poller's updates, the
 * rank spinner, the recovery button and the sample game. setUp gives each test a new server and
 * registers a game with three 1-minute rounds and its treasures by posting directly to the server.
 * It keeps the secret code those posts need. The phone under test is driven through its screens,
 * while other players and the admin act by posting to the server. Play.untilStage advances the
 * server clock and the looper together, in 2-second steps, until STAGE_CODE reaches the wanted
 * stage.
 */
package com.welnoza.qrhunter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.welnoza.qrhunter.activity.GameActivity;
import com.welnoza.qrhunter.service.UserNewsNetworkService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import gameserver.GameServer;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

    GameServer server;
    /**
     * Secret code from the admin's sign-in, needed in every form posted on another phone's behalf.
     */
    String secret;

    @Before
    public void setUp() throws Exception {
        server = Server.fresh();
        Phone.sound();
        // Play.game posts the sign-in, the event registration and the treasure setup directly, so
        // no admin screen runs in these tests.
        secret = Play.game();
    }

    @After
    public void tearDown() {
        Play.stopServices();
    }

    static int round(GameActivity game) {
        ImageView index = game.findViewById(R.id.imgRoundIndex);
        // Returns the drawable resource the round image was created from, or 0 while it has no
        // background, so a comparison fails instead of throwing.
        return index.getBackground() == null ? 0 : shadowOf(index.getBackground()).getCreatedFromResId();
    }

    @Test
    public void theRoundsRunWithTheirTutorialsAndTheGameFinishesAfterRoundThree() throws Exception {
        GameActivity game = Play.playing("철수", "xam");
        // The first popup must be showing before the stage is checked.
        Phone.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The game opens in round one's tutorial stage, R1T.
        assertEquals("R1T", Play.pref("STAGE_CODE"));
        // Stages run R1T, R1, R2T, R2, R3T and R3; after round three the stored stage becomes
        // "fail".
        Play.untilStage("R1");
        assertEquals(R.drawable.img_round_one, round(game));
        Play.untilStage("R2T");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Play.untilStage("R2");
        assertEquals(R.drawable.img_round_two, round(game));
        Play.untilStage("R3T");
        // Round three's tutorial popup shows the team's current rank, which is first with a single
        // player.
        assertEquals("현재 1위", Play.drawnIn(ShadowDialog.getLatestDialog().findViewById(R.id.relativeEvent1)));
        Play.untilStage("R3");
        assertEquals(R.drawable.img_round_three, round(game));
        Play.untilStage("fail");

        Dialog finish = ShadowDialog.getLatestDialog();
        assertTrue(finish.isShowing());
        assertEquals("최종 1위", Play.drawnIn(finish.findViewById(R.id.relativeEvent1)));
        // The finish popup's coin figure is expected to read 50000.
        assertEquals("50000", Play.drawnIn(finish.findViewById(R.id.relativeCoin)));
        assertEquals("fail", Play.pref("SECRET_CODE"));

        assertEquals(View.VISIBLE, game.findViewById(R.id.btnFinish).getVisibility());
        // After the finish the scan button is disabled and the finish button is shown.
        assertFalse(game.findViewById(R.id.btnQR).isEnabled());
        finish.findViewById(R.id.btnSurvey).performClick();
        // The survey button hands a VIEW intent to the system rather than opening one of the app's
        // screens.
        assertEquals(Intent.ACTION_VIEW, shadowOf(game.getApplication()).getNextStartedActivity().getAction());
        finish.findViewById(R.id.btnFinish).performClick();
        // The finish button inside the popup only closes it.
        assertFalse(finish.isShowing());
    }

    /**
     * The phone starts the news poller anew: Robolectric hands the receiver the service's own list,
     * so only a new service's first broadcast carries news items.
     */
    static void restartNews() {
        // Every poller is killed and the running list is updated before the new one starts, so
        // exactly one news service runs afterwards.
        Play.stopServices();
        Play.service(UserNewsNetworkService.class);
    }

    static void scan(GameActivity game, String code) {
        // btnQR opens the scanner, and Play.scan answers it with the code as a successful result;
        // if no scanner was opened, the test fails.
        game.btnQR(null);
        Play.scan(game, code);
    }

    /** Scans and waits for a popup or a toast; returns its text. */
    static String answer(GameActivity game, String code) throws Exception {
        // The current dialog is kept so that a newly shown one can be told apart by identity.
        Dialog before = ShadowDialog.getLatestDialog();
        // Clearing toasts means only a reply to this scan can end the wait.
        ShadowToast.reset();
        scan(game, code);
        Phone.waitFor(() -> ShadowToast.getLatestToast() != null || ShadowDialog.getLatestDialog() != before);
        // A toast wins when both a toast and a popup appear; otherwise the text comes from the
        // popup's txtgetTresure view.
        return ShadowToast.getLatestToast() != null ? ShadowToast.getTextOfLatestToast()
                : ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtgetTresure)).getText().toString();
    }

    /** Another player's phone posts a capture of a sticker. */
    String capture(String catcher, String sticker, String form) throws Exception {
        // The form name picks the server endpoint, so the same helper posts both plain and
        // upper-rank captures.
        return Server.post(form, "SECRET_CODE=" + secret + "&EVENT_CODE=" + Play.pref("EVENT_CODE")
                + "&USER_UNIQUE_CODE=" + catcher + "&PEOPLE_CODE=" + sticker);
    }

    @Test
    public void aTreasureShowsThePopupForItsValueOrTheToastWhenItCannotBeTaken() throws Exception {
        GameActivity game = Play.playing("철수", "xam");
        Phone.waitFor(() -> "R1T".equals(Play.pref("STAGE_CODE")) && ShadowDialog.getLatestDialog() != null);
        // During round one's tutorial, treasures are refused both on screen and in speech.
        assertEquals("지금은 보물을 찾을 수 없는 상태입니다.", answer(game, "C833cAn3EbgwKx17"));
        assertEquals("지금은 보물을 찾을 수 없는 상태입니다.", Play.spoken(game));
        Play.untilStage("R1");
        // The first scan of this treasure in round one pays 100 coins, and a second scan is
        // refused.
        assertEquals("100 코인을 얻었습니다.", answer(game, "C833cAn3EbgwKx17"));
        assertEquals("이미 찾은 보물입니다.", answer(game, "C833cAn3EbgwKx17"));
        // Other codes are expected to answer with a loss of 100 or an empty find.
        assertEquals("-100 코인을 잃었습니다.", answer(game, "G94X43y8v2LE33TF"));
        assertEquals("꽝! 아무것도 없습니다.", answer(game, "lax5W26lA09E5b5d"));

        Server.unreachable();
        // With the server unreachable, the scan reports the no-network text; the recovery button
        // and the fresh screen after it only have to run without throwing.
        assertEquals(Server.NO_NETWORK, answer(game, "lax5W26lA09E5b5d"));
        game.btnRecovery(null);
        Play.settled();
        Robolectric.setupActivity(GameActivity.class);
        Play.settled();
    }

    @Test
    public void anotherTeamIsCaughtFromRoundTwoAndEachRefusalIsToldAndSpoken() throws Exception {
        GameActivity game = Play.playing("철수", "xam");
        String younghee = Play.player("영희", "5k5");
        String minsu = Play.player("민수", "yo0");
        Play.untilStage("R1");
        // In round one, catching another team is refused.
        assertEquals("1라운드에는 다른 팀을 잡을 수 없습니다.", answer(game, "5k5"));
        // Another player takes a treasure, so her team has coins for the round-two catch to take;
        // the pattern below needs a positive amount.
        Server.post("qrh_user_capture_tresure", "SECRET_CODE=" + secret + "&EVENT_CODE=" + Play.pref("EVENT_CODE")
                + "&USER_UNIQUE_CODE=" + younghee + "&TRESURE_CODE=kUuSzz795VXRpzA6");

        Play.untilStage("R2");
        assertTrue(answer(game, "5k5").matches("[1-9]\\d* 코인을 빼앗았습니다."));
        // The code wxr is answered with the own-team refusal, which is also spoken.
        assertEquals("우리팀은 잡을 수 없습니다.", answer(game, "wxr"));
        assertEquals("우리팀은 잡을 수 없습니다.", Play.spoken(game));
        // A team that is already caught cannot be caught again.
        assertEquals("이미 잡힌 팀입니다.", answer(game, "5k5"));
        assertEquals("이미 잡힌 팀입니다.", Play.spoken(game));

        Play.untilStage("R3");
        // In round three only a higher-ranked team can be caught.
        assertEquals("우리팀보다 순위가 높은 팀만 잡을 수 있습니다.", answer(game, "yo0"));
        assertEquals("우리팀보다 순위가 높은 팀만 잡을 수 있습니다.", Play.spoken(game));
        // Once the third player catches this team, its catches are refused until it is released.
        capture(minsu, "xam", "qrh_user_capture_people_upper_rank");
        assertEquals("지금은 다른 팀을 잡을 수 없는 상태입니다.", answer(game, "yo0"));
        assertEquals("지금은 다른 팀을 잡을 수 없는 상태입니다.", Play.spoken(game));
    }

    /** 철수 plays into round 2, where 영희 catches his team: his treasure scans are refused until he is released. */
    GameActivity frozen() throws Exception {
        GameActivity game = Play.playing("철수", "xam");
        String younghee = Play.player("영희", "5k5");
        Play.untilStage("R2");
        // The pollers stop before the capture, so no news reaches the screen and the scan button
        // stays usable; the freeze shows only as the server refusing the treasure.
        Play.stopServices();
        capture(younghee, "xam", "qrh_user_capture_people");
        assertEquals("지금은 보물을 찾을 수 없는 상태입니다.", answer(game, "C833cAn3EbgwKx17"));
        return game;
    }

    @Test
    public void masterTagReleasesMyFreezeYellowCardsStopScanningAndOtherCodesAreStrange() throws Exception {
        GameActivity game = frozen();
        scan(game, "MasterTag");
        // One looper pass plus a real 300 ms sleep let the release request finish before the next
        // scan.
        Phone.waitFor(() -> true);
        Thread.sleep(300);
        // In round two the same treasure pays 200 coins, against 100 in round one.
        assertEquals("200 코인을 얻었습니다.", answer(game, "C833cAn3EbgwKx17"));

        View button = game.findViewById(R.id.btnQR);
        // SuccessMissionD gives a warning card: the scan button turns off and a popup shows.
        scan(game, "SuccessMissionD");
        assertFalse(button.isEnabled());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("경고카드를 받았습니다. 10초 동안 캡쳐 할 수 없습니다.", Play.spoken(game));
        // After 9 seconds the button is still off; the tenth second turns it on and closes the
        // popup.
        Phone.passTime(java.time.Duration.ofSeconds(9));
        assertFalse(button.isEnabled());
        Phone.passTime(java.time.Duration.ofSeconds(1));
        assertTrue(button.isEnabled());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // FinalLoc blocks scanning for 20 seconds: the button is still off at 19 and on at 20.
        scan(game, "FinalLoc");
        Phone.passTime(java.time.Duration.ofSeconds(19));
        assertFalse(button.isEnabled());
        Phone.passTime(java.time.Duration.ofSeconds(1));
        assertTrue(button.isEnabled());

        // Any code the game does not know is reported as strange.
        assertEquals("이상한 QR코드입니다.", answer(game, "hello"));
    }

    @Test
    public void theNewsShowOurTeamTheTopTeamCapturesReleasesAndEvents() throws Exception {
        GameActivity game = Play.playing("철수", "xam");
        String younghee = Play.player("영희", "5k5");
        String minsu = Play.player("민수", "yo0");
        // Before any find, the screen shows 0 of 200 treasures, rank one and no coins.
        Phone.waitFor(() -> "0/200".equals(Play.drawn(game, "mOurTresureView")));
        assertEquals("1위", Play.drawn(game, "mOurRankView"));
        assertEquals("0", Play.drawn(game, "mOurCoinView"));
        Play.untilStage("R1");
        answer(game, "C833cAn3EbgwKx17");
        // One treasure in round one brings 100 coins and 1 of 200 found.
        Phone.waitFor(() -> "100".equals(Play.drawn(game, "mOurCoinView")) && "1/200".equals(Play.drawn(game, "mOurTresureView")));
        // The poller is started anew so that its next broadcast carries news, here the top team's
        // name.
        restartNews();
        Phone.waitFor(() -> "1팀".equals(Play.drawn(game, "mFirstNameView")));

        Play.untilStage("R2T");
        restartNews();
        // The speech field is set once a news item is spoken; waiting for it keeps the coin check
        // from running early.
        Phone.waitFor(() -> ReflectionHelpers.getField(game, "tts") != null);
        // The 100 coins plus the 50000 added at round two's tutorial make 50100, as the spoken
        // message says.
        assertEquals("50100", Play.drawn(game, "mOurCoinView"));
        assertEquals("우리팀 플링이 50000 증가했습니다. 힘내세요.", Play.spoken(game));
        Play.untilStage("R2");
        // Another player catches this team; the restarted poller brings the capture popup, turns
        // the scan button off and starts vibration.
        capture(younghee, "xam", "qrh_user_capture_people");
        restartNews();
        View button = game.findViewById(R.id.btnQR);
        Phone.waitFor(() -> !button.isEnabled());
        Dialog caught = ShadowDialog.getLatestDialog();
        assertEquals("우리팀이 2 팀에게 잡혔습니다.", ((TextView) caught.findViewById(R.id.txtcaptureTeam)).getText().toString());
        assertTrue(((TextView) caught.findViewById(R.id.txtcaptureTresure)).getText().toString().matches("코인이 [1-9]\\d* 줄었습니다."));
        assertTrue(shadowOf((Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        // The release is posted straight to the server, and the next poll closes the popup and
        // turns scanning back on.
        Server.post("qrh_user_release_freeze", "SECRET_CODE=" + secret + "&EVENT_CODE=" + Play.pref("EVENT_CODE")
                + "&USER_UNIQUE_CODE=" + Play.pref("USER_UNIQUE_CODE"));
        restartNews();
        Phone.waitFor(() -> button.isEnabled() && !caught.isShowing());

        // A second catch, this time left to run out on its own.
        capture(minsu, "xam", "qrh_user_capture_people");
        restartNews();
        Phone.waitFor(() -> !button.isEnabled());
        Dialog caughtAgain = ShadowDialog.getLatestDialog();
        // as on a phone, the popup's player refuses stop() once it is reset
        MediaPlayer sound = ReflectionHelpers.getField(ReflectionHelpers.getField(game, "mPeopleCaptureDialog"), "mMediaPlayer");
        // Calls the player gets in an invalid state now fail the test instead of being ignored.
        shadowOf(sound).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        // Thirty seconds of looper time end the freeze: the popup closes and scanning comes back.
        Phone.passTime(java.time.Duration.ofSeconds(30));
        assertTrue(button.isEnabled());
        assertFalse(caughtAgain.isShowing());
        Phone.waitFor(() -> true);
        Thread.sleep(300);
        // A treasure found after the freeze pays a positive amount.
        assertTrue(answer(game, "kUuSzz795VXRpzA6").matches("[1-9]\\d* 코인을 얻었습니다."));

        // The admin's finish, posted to the server, reaches the screen through the poller and
        // shows the finish popup with its survey button.
        Server.post("qrh_admin_game_finish", "SECRET_CODE=" + secret + "&EVENT_CODE=" + Play.pref("EVENT_CODE"));
        Phone.waitFor(() -> game.findViewById(R.id.btnFinish).getVisibility() == View.VISIBLE);
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.btnSurvey) != null);
    }

    @Test
    public void touchingTheRankSpinnerLoadsTheRanking() throws Exception {
        GameActivity game = Play.playing("철수", "xam");
        Play.player("영희", "5k5");
        Spinner ranks = game.findViewById(R.id.spinnerRank);
        // An ACTION_UP touch is what makes the spinner load the ranking.
        ranks.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // There are three entries: items 1 and 2 are the two teams, tied at first with 0 coins,
        // and item 0 is not checked.
        Phone.waitFor(() -> ranks.getAdapter().getCount() == 3);
        assertEquals("1위 1팀 0", ranks.getAdapter().getItem(1));
        assertEquals("1위 2팀 0", ranks.getAdapter().getItem(2));
    }

    @Test
    public void theRecoveryButtonReleasesMyFreeze() throws Exception {
        GameActivity game = frozen();
        // The scan button is on as soon as recovery is pressed; after a real 300 ms, the release
        // lets a treasure pay again.
        game.btnRecovery(null);
        assertTrue(game.findViewById(R.id.btnQR).isEnabled());
        Thread.sleep(300);
        assertTrue(answer(game, "C833cAn3EbgwKx17").matches("[1-9]\\d* 코인을 얻었습니다."));
    }

    @Test
    public void theSampleGameShowsFinishAtOnceWhichResetsItAndRoundThreeEndsIt() throws Exception {
        // Signing in with the sample code leads to the game screen.
        assertEquals(GameActivity.class.getName(), SignInTest.routed(Server.SAMPLE));
        GameActivity sample = org.robolectric.Robolectric.setupActivity(GameActivity.class);
        Play.service(UserNewsNetworkService.class);
        // The sample game shows its finish button from the start.
        assertEquals(View.VISIBLE, sample.findViewById(R.id.btnFinish).getVisibility());
        // Form for the already-registered check, built with this sign-in's unique code.
        String check = "SECRET_CODE=treasure&USER_QR_CODE=xam&USER_UNIQUE_CODE=" + Play.pref("USER_UNIQUE_CODE");
        Phone.waitFor(() -> "0".equals(Play.drawn(sample, "mOurCoinView")));
        // Reaching round three is enough for the sample game to end: the secret code turns "fail"
        // and the survey shows.
        Play.untilStage("R3");
        Phone.waitFor(() -> "fail".equals(Play.pref("SECRET_CODE")));
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.btnSurvey).isShown());
        // After the end, the check's UPDATE field is expected to be 0.
        assertEquals("0", Server.value(Server.post("qrh_user_regist_check_already", check), "UPDATE"));

        Play.stopServices();
        // Signing in again starts another sample game.
        assertEquals(GameActivity.class.getName(), SignInTest.routed(Server.SAMPLE));
        GameActivity again = org.robolectric.Robolectric.setupActivity(GameActivity.class);
        Play.service(UserNewsNetworkService.class);
        Phone.waitFor(() -> "0".equals(Play.drawn(again, "mOurCoinView")));
        // Read again after the second sign-in, so the check uses the code stored now.
        String checkAgain = "SECRET_CODE=treasure&USER_QR_CODE=xam&USER_UNIQUE_CODE=" + Play.pref("USER_UNIQUE_CODE");
        Dialog shown = ShadowDialog.getLatestDialog();
        // Finishing by hand closes the screen, and the server's check returns 0 once the reset has
        // arrived.
        again.btnFinish(null);
        assertTrue(again.isFinishing());
        Phone.waitFor(() -> "0".equals(Server.value(Server.post("qrh_user_regist_check_already", checkAgain), "UPDATE")));
        Play.settled();
        // No new popup appears after the screen has finished.
        assertSame(shown, ShadowDialog.getLatestDialog());
    }
}
