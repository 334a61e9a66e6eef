package com.welnoza.qrhunter;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.welnoza.qrhunter.activity.AdminRegistEventActivity;
import com.welnoza.qrhunter.activity.CertificationActivity;
import com.welnoza.qrhunter.activity.GameActivity;
import com.welnoza.qrhunter.activity.GameMonitoringActivity;
import com.welnoza.qrhunter.activity.RegiQrNameActivity;
import com.welnoza.qrhunter.activity.RegiReadyActivity;
import com.welnoza.qrhunter.activity.RegiStickerActivity;
import com.welnoza.qrhunter.service.UserNewsNetworkService;
import com.welnoza.qrhunter.service.UserRegiNetworkService;
import com.welnoza.qrhunter.utils.CustomSharedPre;
import com.welnoza.qrhunter.utils.DrawTextView;

import com.google.zxing.client.android.CaptureActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNumberPicker;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/** Ways through the app that several tests take, and the other phones' part. */
final class Play {

    /**
     * Static and shared across tests; stopServices empties it.
     */
    static final List<Service> services = new ArrayList<>();

    private Play() {
    }

    static <T extends Activity> T signInTo(String code, Class<T> screen) throws Exception {
        CertificationActivity signIn = SignInTest.signIn(code);
        Phone.waitFor(() -> Phone.nextScreen(signIn) != null);
        return Phone.open(signIn, screen);
    }

    /** The admin signs in and registers a game with that reward and the pickers at 1 to 60 minutes. */
    static AdminRegistEventActivity register(String reward, int... minutes) throws Exception {
        AdminRegistEventActivity screen = signInTo(Server.ADMIN, AdminRegistEventActivity.class);
        // Pickers in round order; fewer minutes leave the later pickers at their values.
        int[] pickers = {R.id.numberPickerOne, R.id.numberPickerTwo, R.id.numberPickerThree};
        for (int i = 0; i < minutes.length; i++) {
            NumberPicker picker = screen.findViewById(pickers[i]);
            int old = picker.getValue();
            // setValue does not call the change listener, so it is called below with the old and
            // new value as a user's turn would.
            picker.setValue(minutes[i]);
            ((ShadowNumberPicker) shadowOf(picker)).getOnValueChangeListener().onValueChange(picker, old, minutes[i]);
        }
        ((EditText) screen.findViewById(R.id.editMoney)).setText(reward);
        screen.btnEventRegist(null);
        return screen;
    }

    /** A game registered with 1 minute rounds, watched from the monitoring screen. */
    static GameMonitoringActivity monitoring() throws Exception {
        // A 100 reward and three 1 minute rounds.
        AdminRegistEventActivity registration = register("100", 1, 1, 1);
        Phone.waitFor(() -> Phone.nextScreen(registration) != null);
        GameMonitoringActivity screen = Phone.open(registration, GameMonitoringActivity.class);
        // "fail" is the stored event code until the screen has fetched the game's code.
        Phone.waitFor(() -> !"fail".equals(CustomSharedPre.GetShared(screen, "EVENT_CODE")));
        settled();
        return screen;
    }

    /** Waits until the app's queued requests are answered: requests run one after another. */
    static void settled() throws Exception {
        AtomicBoolean done = new AtomicBoolean();
        // An empty task queued behind the app's requests; its onPostExecute runs only after they
        // have finished.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... none) {
                return null;
            }

            @Override
            protected void onPostExecute(Void none) {
                done.set(true);
            }
        }.execute();
        Phone.waitFor(done::get);
    }

    /** The admin's phone registers a game with 1 minute rounds and its treasures; returns its secret code. */
    static String game() throws Exception {
        // The admin's sign-in hands out the secret code the other forms need.
        String secret = Server.value(Server.post("qrh_certification", "PASSWORD=" + Server.ADMIN), "SECRET_CODE");
        Server.post("qrh_admin_regist_event", "ADMIN_PW=" + Server.ADMIN + "&SECRET_CODE=" + secret
                + "&GAME_KINDS=1&MONEY_GAME_REWARD=100&ROUND_ONE_INTERVAL_TIME=1&ROUND_TWO_INTERVAL_TIME=1&ROUND_THREE_INTERVAL_TIME=1");
        // Treasures are set after the event is registered.
        Server.post("qrh_admin_set_tresure", "SECRET_CODE=" + secret);
        return secret;
    }

    /** The admin's phone starts the registered game. */
    static void start() throws Exception {
        // The event code is looked up with the admin password, then used to start the game.
        Server.post("qrh_admin_start_event", "EVENT_CODE=" + Server.value(
                Server.post("qrh_admin_get_event_code", "ADMIN_PW=" + Server.ADMIN), "EVENT_CODE"));
    }

    /** The camera answers the scanner that the screen opened: the scanned text, or a cancel for null. */
    static void scan(Activity screen, String text) {
        if (!CaptureActivity.class.getName().equals(Phone.nextScreen(screen))) {
            throw new AssertionError("no scanner open");
        }
        Intent request = shadowOf(screen).getNextStartedActivity();
        // A cancel still carries the data intent; the scanned text is under SCAN_RESULT.
        shadowOf(screen).receiveResult(request, text == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", text));
    }

    /** A player signs in, types the name and scans the sticker. */
    static RegiQrNameActivity registering(String name, String sticker) throws Exception {
        RegiQrNameActivity screen = signInTo(Server.PLAYERS, RegiQrNameActivity.class);
        // "fail" is the stored unique code until the screen has fetched one.
        Phone.waitFor(() -> !"fail".equals(pref("USER_UNIQUE_CODE")));
        scanAs(screen, name, sticker);
        return screen;
    }

    /** The player types that name on the registration screen and scans that sticker. */
    static void scanAs(RegiQrNameActivity screen, String name, String sticker) {
        ((EditText) screen.findViewById(R.id.editUserName)).setText(name);
        screen.btnQrScan(null);
        scan(screen, sticker);
    }

    /** A player registered and past the sticker page, in the ready room. */
    static RegiReadyActivity ready(String name, String sticker) throws Exception {
        RegiQrNameActivity registration = registering(name, sticker);
        Phone.waitFor(() -> registration.findViewById(R.id.btnNext).getVisibility() == View.VISIBLE);
        registration.btnNext(null);
        RegiStickerActivity page = Phone.open(registration, RegiStickerActivity.class);
        // Five seconds of phone time pass on the sticker page before Next is pressed.
        Phone.passTime(Duration.ofSeconds(5));
        page.btnNext(null);
        return Phone.open(page, RegiReadyActivity.class);
    }

    /** The phone creates and starts a service that the app asked for, and reports it running. */
    static <T extends Service> T service(Class<T> type) {
        // Created and started with flags 0 and start id 1, the way the system would start it.
        T service = Robolectric.buildService(type).create().startCommand(0, 1).get();
        services.add(service);
        running();
        return service;
    }

    /** The phone's system reports the services that are created and not stopped as running. */
    static void running() {
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (Service s : services) {
            // A service that stopped itself is left out of the running list.
            if (shadowOf(s).isStoppedBySelf()) {
                continue;
            }
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(RuntimeEnvironment.getApplication(), s.getClass());
            running.add(info);
        }
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
    }

    /** Stops the pollers that a test left running. */
    static void stopServices() {
        for (Service service : services) {
            // Ends each poller through its own ServiceKill method; the list is cleared so the next
            // test starts with none.
            ReflectionHelpers.callInstanceMethod(service, "ServiceKill");
        }
        services.clear();
        running();
    }

    /** A player waits in the ready room until the admin starts the game, then plays it with the news poller on. */
    static GameActivity playing(String name, String sticker) throws Exception {
        RegiReadyActivity ready = ready(name, sticker);
        // The registration poller moves the player to the game once the admin has started it.
        service(UserRegiNetworkService.class);
        start();
        Phone.waitFor(() -> GameActivity.class.getName().equals(Phone.nextScreen(ready)));
        // The registration poller is stopped before the game screen opens, so only the news poller
        // runs during play.
        stopServices();
        GameActivity game = Phone.open(ready, GameActivity.class);
        service(UserNewsNetworkService.class);
        return game;
    }

    /** Both clocks run, the phone's and the server's, until the game reaches that stage. */
    static void untilStage(String stage) throws Exception {
        for (int step = 0; !stage.equals(pref("STAGE_CODE")); step++) {
            if (step > 1000) {
                throw new AssertionError("stage never reached: " + stage);
            }
            // Each step moves both clocks 2 s, so the 1000 step limit allows about 2000 s of game
            // time; the sleep lets requests answer.
            Server.server.passTime(2000);
            Phone.passTime(Duration.ofSeconds(2));
            Thread.sleep(30);
        }
        // Runs what the last stage change posted.
        Phone.waitFor(() -> true);
    }

    /** The speech engine of the screen's last message starts; returns what it spoke. */
    static String spoken(Activity screen) {
        TextToSpeech tts = ReflectionHelpers.getField(ReflectionHelpers.getField(screen, "tts"), "textToSpeech");
        // Calls the init listener with SUCCESS as a ready engine would; only then is the message
        // spoken.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return shadowOf(tts).getLastSpokenText();
    }

    /** Another player's phone registers a name and sticker; returns its unique code. */
    static String player(String name, String sticker) throws Exception {
        String secret = Server.value(Server.post("qrh_certification", "PASSWORD=" + Server.PLAYERS), "SECRET_CODE");
        // The unique code comes from a request with an empty body.
        String unique = Server.value(Server.post("qrh_user_get_id", ""), "USER_UNIQUE_CODE");
        Server.post("qrh_user_regist_qr_name", "SECRET_CODE=" + secret + "&USER_NAME=" + name
                + "&USER_QR_CODE=" + sticker + "&USER_UNIQUE_CODE=" + unique);
        return unique;
    }

    /** What a drawn text view of the screen shows. */
    static String drawn(Object screen, String field) {
        DrawTextView view = ReflectionHelpers.getField(screen, field);
        // Reads the view's mText field directly.
        return ReflectionHelpers.getField(view, "mText");
    }

    /** What the drawn text view inside that layout shows. */
    static String drawnIn(View layout) {
        // The drawn text view is the layout's first child.
        return ReflectionHelpers.getField(((android.view.ViewGroup) layout).getChildAt(0), "mText");
    }

    static String pref(String key) {
        return CustomSharedPre.GetShared(RuntimeEnvironment.getApplication(), key);
    }
}
