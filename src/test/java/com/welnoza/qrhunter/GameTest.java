package com.welnoza.qrhunter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnoza.qrhunter.activity.GameActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import gameserver.GameServer;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

    GameServer server;
    String secret;

    @Before
    public void setUp() throws Exception {
        server = Server.fresh();
        Phone.sound();
        secret = Play.game();
    }

    @After
    public void tearDown() {
        Play.stopServices();
    }

    static int round(GameActivity game) {
        ImageView index = game.findViewById(R.id.imgRoundIndex);
        return index.getBackground() == null ? 0 : shadowOf(index.getBackground()).getCreatedFromResId();
    }

    @Test
    public void theRoundsRunWithTheirTutorialsAndTheGameFinishesAfterRoundThree() throws Exception {
        GameActivity game = Play.playing("철수", "xam");
        Phone.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("R1T", Play.pref("STAGE_CODE"));
        Play.untilStage("R1");
        assertEquals(R.drawable.img_round_one, round(game));
        Play.untilStage("R2T");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Play.untilStage("R2");
        assertEquals(R.drawable.img_round_two, round(game));
        Play.untilStage("R3T");
        assertEquals("현재 1위", Play.drawnIn(ShadowDialog.getLatestDialog().findViewById(R.id.relativeEvent1)));
        Play.untilStage("R3");
        assertEquals(R.drawable.img_round_three, round(game));
        Play.untilStage("fail");

        Dialog finish = ShadowDialog.getLatestDialog();
        assertTrue(finish.isShowing());
        assertEquals("최종 1위", Play.drawnIn(finish.findViewById(R.id.relativeEvent1)));
        assertEquals("50000", Play.drawnIn(finish.findViewById(R.id.relativeCoin)));
        assertEquals("fail", Play.pref("SECRET_CODE"));

        assertEquals(View.VISIBLE, game.findViewById(R.id.btnFinish).getVisibility());
        assertFalse(game.findViewById(R.id.btnQR).isEnabled());
        finish.findViewById(R.id.btnSurvey).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(game.getApplication()).getNextStartedActivity().getAction());
        finish.findViewById(R.id.btnFinish).performClick();
        assertFalse(finish.isShowing());
    }
}
