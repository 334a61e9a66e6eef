/*
 * Runs an administrator's live view of one game: it posts the saved admin password to get an event
 * code, and from that result it starts a status service, loads the round times and loads the
 * player list. Each server call is an AsyncTask that posts form fields, parses the XML reply in
 * doInBackground, and updates fields, preferences and views in onPostExecute on the main thread.
 * Shared preferences are the shared state between tasks: the event code, round end times, round
 * lengths, server time and the started flag all pass through them. Start and Finish each go
 * through a confirmation dialog. Finishing can also be triggered by a broadcast from the status
 * service.
 */
package com.welnoza.qrhunter.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.welnoza.qrhunter.R;
import com.welnoza.qrhunter.adapter.PlayersListAdapter;
import com.welnoza.qrhunter.item.ItemPlayersList;
import com.welnoza.qrhunter.service.IsRunningRegiStatusService;
import com.welnoza.qrhunter.service.RegiStatusNetworkService;
import com.welnoza.qrhunter.service.RegiStatusParcerable;
import com.welnoza.qrhunter.utils.CustomCountDownTimer;
import com.welnoza.qrhunter.utils.CustomSharedPre;
import com.welnoza.qrhunter.utils.DateToMilliSec;
import com.welnoza.qrhunter.utils.DrawTextView;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Views, endpoint URLs and the last parsed server values live here as fields, so each task can
 * hand its results to the next task or to SetRoundTime.
 */
public class GameMonitoringActivity extends AppCompatActivity {

    /**
     * btnStart is hidden once the server confirms the start; the two refresh buttons are hidden
     * once a finish request gets a parsed reply.
     */
    Button btnStart, btnFinish, btnRefreshRound, btnRefreshPlayer;
    ListView listViewPlayers;

    /**
     * Assigned once by SetURL; if one fails to parse it stays null, and the task using it ends in
     * its catch block with a null document.
     */
    URL urlEventCode, urlEventFinish, urlEventStart, urlPlayersList, urlRoundTime, urlGetCurTime;
    /**
     * Last values read from the XML replies; a tag that is present but has no text leaves "failed"
     * in the matching field, and strAdminPw comes from preferences in onCreate.
     */
    String strAdminPw = null, strEventCode, strUpdate, strROneTime, strRThreeTime, strROneIntervalTime, strRThreeIntervalTime,
            strRTwoTime, strRTwoIntervalTime, strCurTime;
    /**
     * Written and returned by the doInBackground of every task; each onPostExecute works on the
     * parameter it is given, not on this field.
     */
    Document doc = null;
    /**
     * Dialog ids that btnStart and btnFinish pass to showDialog and that onCreateDialog switches
     * on.
     */
    private static final int DIALOG_START_GAME = 3;
    private static final int DIALOG_FINISH_GAME = 7;

    /**
     * Asked whether the status service is running before it is started, killed or restarted.
     */
    IsRunningRegiStatusService isRunningRegiStatusService;

    /**
     * Replaced whole by each status broadcast; only element 0 is ever read.
     */
    private ArrayList<RegiStatusParcerable> itemList = new ArrayList<RegiStatusParcerable>();
    /**
     * Backing list of the adapter. getPlayersList only appends, so every caller clears it first;
     * otherwise each refresh would add the same players again.
     */
    private ArrayList<ItemPlayersList> playersList = new ArrayList<ItemPlayersList>();

    /**
     * Built over playersList itself, so changes made in place and followed by notifyDataSetChanged
     * show up in the ListView.
     */
    private PlayersListAdapter mPlayersListAdapter;
    /**
     * Placeholder containers from the layout; each one gets a DrawTextView added in code.
     */
    private RelativeLayout relatieRoundOne, relatieRoundTwo, relatieRoundThree, relativeUserNum;

    /**
     * Three round clocks and a player counter, each drawn by a DrawTextView at text size 50 in
     * black.
     */
    private DrawTextView mRoundOneTimeView, mRoundTwoTimeView, mRoundThreeTimeView, mUserNumView;
    /**
     * One timer per round, each bound to its round's view; SetRoundTime swaps a new one in on
     * every call.
     */
    CustomCountDownTimer mCountDownTimer1;
    CustomCountDownTimer mCountDownTimer2;
    CustomCountDownTimer mCountDownTimer3;

    /**
     * The Back key does nothing here, so this screen is not closed by it.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Sets up views and adapter, then starts the getEventCodeTask chain that loads everything
     * else.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.game_monitoring_activity);

        btnStart = (Button) findViewById(R.id.btnStart);
        btnFinish = (Button) findViewById(R.id.btnFinish);
        btnRefreshRound = (Button) findViewById(R.id.btnRefreshRound);
        btnRefreshPlayer = (Button) findViewById(R.id.btnRefreshPlayer);

        // GMSTARTED is set to "1" by getStartEventTask after the server confirms the start, so
        // reopening the screen after a start keeps the Start button hidden.
        if (CustomSharedPre.GetShared(this, "GMSTARTED").equals("1")) {
            btnStart.setEnabled(false);
            btnStart.setVisibility(View.INVISIBLE);
        } else {
            btnStart.setEnabled(true);
            btnStart.setVisibility(View.VISIBLE);
        }


        listViewPlayers = (ListView) findViewById(R.id.listViewPlayers);
        // The adapter gets the same list object that the tasks clear and fill.
        mPlayersListAdapter = new PlayersListAdapter(this.getApplicationContext(), playersList);
        listViewPlayers.setAdapter(mPlayersListAdapter);

        relatieRoundOne = (RelativeLayout) findViewById(R.id.relatieRoundOne);
        mRoundOneTimeView = new DrawTextView(this.getApplicationContext());
        // SetView makes the drawn view fill the placeholder, then it is styled like the other
        // three.
        SetView(relatieRoundOne, mRoundOneTimeView);
        mRoundOneTimeView.setTextSize(50);
        mRoundOneTimeView.setColor("#000000");

        relatieRoundTwo = (RelativeLayout) findViewById(R.id.relatieRoundTwo);
        mRoundTwoTimeView = new DrawTextView(this.getApplicationContext());
        SetView(relatieRoundTwo, mRoundTwoTimeView);
        mRoundTwoTimeView.setTextSize(50);
        mRoundTwoTimeView.setColor("#000000");

        relatieRoundThree = (RelativeLayout) findViewById(R.id.relatieRoundThree);
        mRoundThreeTimeView = new DrawTextView(this.getApplicationContext());
        SetView(relatieRoundThree, mRoundThreeTimeView);
        mRoundThreeTimeView.setTextSize(50);
        mRoundThreeTimeView.setColor("#000000");

        relativeUserNum = (RelativeLayout) findViewById(R.id.relativeUserNum);
        mUserNumView = new DrawTextView(this.getApplicationContext());
        SetView(relativeUserNum, mUserNumView);
        mUserNumView.setTextSize(50);
        mUserNumView.setColor("#000000");

        isRunningRegiStatusService = new IsRunningRegiStatusService(GameMonitoringActivity.this);

        // URLs must exist before the first task opens a connection.
        SetURL();

        // Read before the task starts; if the key is missing, GetShared returns "fail" and that
        // string is posted as the password.
        strAdminPw = GetShared("ADMIN_PW");

        // First network call; all the other loading is chained from its onPostExecute.
        new getEventCodeTask().execute();
    }

    /**
     * Decides which round is running from stored end times and the stored server time. At most one
     * round gets a live countdown and the others show their full length. Both ends of each
     * difference come from the server, so the device clock is not used.
     */
    private void SetRoundTime() {

        // An all-zero end time or the "fail" string for round 1 is treated as "not started"; all
        // three clocks then show their length with ":00" appended.
        if (CustomSharedPre.GetShared(GameMonitoringActivity.this.getApplicationContext(), "R1_TIME").equals("0000-00-00 00:00:00")
                || CustomSharedPre.GetShared(GameMonitoringActivity.this.getApplicationContext(), "R1_TIME").equals("fail")) {

            // Example: a stored R1_INTERVAL_TIME of "15" shows as "15:00".
            mRoundOneTimeView.setText(CustomSharedPre.GetShared(GameMonitoringActivity.this.getApplicationContext(), "R1_INTERVAL_TIME") + ":00");
            mRoundTwoTimeView.setText(CustomSharedPre.GetShared(GameMonitoringActivity.this.getApplicationContext(), "R2_INTERVAL_TIME") + ":00");
            mRoundThreeTimeView.setText(CustomSharedPre.GetShared(GameMonitoringActivity.this.getApplicationContext(), "R3_INTERVAL_TIME") + ":00");

        } else {

            // 1라운드 CountDownTimer start
            long countDownTimer1 = CalcCountDownTime(CustomSharedPre.GetShared(GameMonitoringActivity.this.getApplicationContext(), "R1_TIME"), CustomSharedPre.GetShared(GameMonitoringActivity.this.getApplicationContext(), "CUR_TIME"));
            // A positive difference means round 1 has not ended yet. Example: an end time 90,000
            // ms after CUR_TIME gives a 90,000 ms countdown ticking every 1000 ms.
            if (countDownTimer1 > 0) {

                // The first call creates the timer; later calls (after a refresh) go to the else
                // branch.
                if (mCountDownTimer1 == null) {
                    mCountDownTimer1 = new CustomCountDownTimer(countDownTimer1, 1000, mRoundOneTimeView);
                    // The finish callback is empty, so nothing runs when a countdown reaches zero
                    // until a refresh calls SetRoundTime again.
                    mCountDownTimer1.setOnSampleReceivedEvent(new CustomCountDownTimer.FinishEventListener() {

                        @Override
                        public void onReceivedEvent() {

                        }

                    });
                    mCountDownTimer1.start();
                } else {

                    // The old timer is cancelled before a new one takes the same view, so the
                    // earlier instance is not left running next to it.
                    mCountDownTimer1.cancel();

                    mCountDownTimer1 = new CustomCountDownTimer(countDownTimer1, 1000, mRoundOneTimeView);
                    mCountDownTimer1.setOnSampleReceivedEvent(new CustomCountDownTimer.FinishEventListener() {

                        @Override
                        public void onReceivedEvent() {

                        }

                    });
                    mCountDownTimer1.start();
                }

                // While round 1 counts down, rounds 2 and 3 show their full length.
                mRoundTwoTimeView.setText(CustomSharedPre.GetShared(GameMonitoringActivity.this.getApplicationContext(), "R2_INTERVAL_TIME") + ":00");
                mRoundThreeTimeView.setText(CustomSharedPre.GetShared(GameMonitoringActivity.this.getApplicationContext(), "R3_INTERVAL_TIME") + ":00");

            } else {

                // 2라운드 CountDownTimer start
                long countDownTimer2 = CalcCountDownTime(CustomSharedPre.GetShared(GameMonitoringActivity.this.getApplicationContext(), "R2_TIME"), CustomSharedPre.GetShared(GameMonitoringActivity.this.getApplicationContext(), "CUR_TIME"));
                // Only reached when round 1's difference is zero or negative; round 2 is checked
                // the same way.
                if (countDownTimer2 > 0) {

                    // Round 1 is shown at its full length again, not at zero.
                    mRoundOneTimeView.setText(CustomSharedPre.GetShared(GameMonitoringActivity.this.getApplicationContext(), "R1_INTERVAL_TIME") + ":00");

                    if (mCountDownTimer2 == null) {
                        mCountDownTimer2 = new CustomCountDownTimer(countDownTimer2, 1000, mRoundTwoTimeView);
                        mCountDownTimer2.setOnSampleReceivedEvent(new CustomCountDownTimer.FinishEventListener() {

                            @Override
                            public void onReceivedEvent() {

                            }

                        });
                        mCountDownTimer2.start();
                    } else {

                        // Same cancel-then-replace step as for round 1.
                        mCountDownTimer2.cancel();

                        mCountDownTimer2 = new CustomCountDownTimer(countDownTimer2, 1000, mRoundTwoTimeView);
                        mCountDownTimer2.setOnSampleReceivedEvent(new CustomCountDownTimer.FinishEventListener() {

                            @Override
                            public void onReceivedEvent() {

                            }

                        });
                        mCountDownTimer2.start();
                    }
                    
                    // Round 3 has not begun, so it shows its full length.
                    mRoundThreeTimeView.setText(CustomSharedPre.GetShared(GameMonitoringActivity.this.getApplicationContext(), "R3_INTERVAL_TIME") + ":00");

                } else {


                    // 3라운드 CountDownTimer start
                    long countDownTimer3 = CalcCountDownTime(CustomSharedPre.GetShared(GameMonitoringActivity.this.getApplicationContext(), "R3_TIME"), CustomSharedPre.GetShared(GameMonitoringActivity.this.getApplicationContext(), "CUR_TIME"));
                    // Round 3 is the last check; if its difference is also zero or negative, no
                    // view is changed and any earlier timers keep what they last showed.
                    if (countDownTimer3 > 0) {

                        // While round 3 runs, rounds 1 and 2 both show their full length.
                        mRoundOneTimeView.setText(CustomSharedPre.GetShared(GameMonitoringActivity.this.getApplicationContext(), "R1_INTERVAL_TIME") + ":00");
                        mRoundTwoTimeView.setText(CustomSharedPre.GetShared(GameMonitoringActivity.this.getApplicationContext(), "R2_INTERVAL_TIME") + ":00");

                        if (mCountDownTimer3 == null) {
                            mCountDownTimer3 = new CustomCountDownTimer(countDownTimer3, 1000, mRoundThreeTimeView);
                            mCountDownTimer3.setOnSampleReceivedEvent(new CustomCountDownTimer.FinishEventListener() {

                                @Override
                                public void onReceivedEvent() {

                                }

                            });
                            mCountDownTimer3.start();
                        } else {

                            // Same cancel-then-replace step as for the other rounds.
                            mCountDownTimer3.cancel();

                            mCountDownTimer3 = new CustomCountDownTimer(countDownTimer3, 1000, mRoundThreeTimeView);
                            mCountDownTimer3.setOnSampleReceivedEvent(new CustomCountDownTimer.FinishEventListener() {

                                @Override
                                public void onReceivedEvent() {

                                }

                            });
                            mCountDownTimer3.start();
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds the drawn view to its container with MATCH_PARENT on both axes, so the text area is the
     * whole placeholder.
     */
    private void SetView(RelativeLayout relatieRound, DrawTextView view) {

        view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        relatieRound.addView(view);
    }

    /**
     * Builds the six server endpoints. A MalformedURLException is only printed, leaving that URL
     * field null.
     */
    private void SetURL() {
        try {
            urlEventCode = new URL("http://www.game-host.example/qrhunter/php/qrh_admin_get_event_code.php");
            urlEventStart = new URL("http://www.game-host.example/qrhunter/php/qrh_admin_start_event.php");
            urlEventFinish = new URL("http://www.game-host.example/qrhunter/php/qrh_admin_game_finish.php");
            urlPlayersList = new URL("http://www.game-host.example/qrhunter/php/qrh_admin_monitor_players.php");
            urlRoundTime = new URL("http://www.game-host.example/qrhunter/php/qrh_admin_get_round_time_info.php");
            urlGetCurTime = new URL("http://www.game-host.example/qrhunter/php/qrh_user_get_cur_time.php");
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Reads a string from the private "pref" store and returns "fail" when the key is missing.
     */
    private String GetShared(String strKey) {
        SharedPreferences pref = getSharedPreferences("pref", MODE_PRIVATE);
        return pref.getString(strKey, "fail");
    }

    /**
     * Writes one string to the "pref" store with commit, which writes synchronously before the
     * call returns.
     */
    private void SharedPreferencesQRH(String strKey, String strValue) {

        SharedPreferences pref = getSharedPreferences("pref", MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString(strKey, strValue);
        edit.commit();
    }

    /**
     * Fetches the event code for the stored admin password. On success it starts the status
     * service and the round-time and player-list loads, in that order.
     */
    private class getEventCodeTask extends AsyncTask<Void, Void, Document> {

        @Override
        protected void onCancelled() {

        }

        @Override
        protected Document doInBackground(Void... params) {
            // Returns null when already cancelled, so onPostExecute exits early.
            if (isCancelled())
                return null;

            try {
                StringBuffer dataBuffer = null;
                dataBuffer = new StringBuffer();

                // The password is URL-encoded so characters such as "&" or "=" cannot split the
                // form body.
                dataBuffer.append("ADMIN_PW").append("=").append(URLEncoder.encode(strAdminPw, "UTF-8"));

                HttpURLConnection httpConn = (HttpURLConnection) urlEventCode.openConnection();

                httpConn.setDefaultUseCaches(false);
                httpConn.setDoInput(true);
                // Enabling output gives the connection a request body, which carries the form
                // fields.
                httpConn.setDoOutput(true);

                httpConn.setDefaultUseCaches(false);
                httpConn.setRequestMethod("POST");
                httpConn.setRequestProperty("content-type", "application/x-www-form-urlencoded");

                OutputStreamWriter outStream = new OutputStreamWriter(httpConn.getOutputStream(), "UTF-8");

                PrintWriter writer = new PrintWriter(outStream);
                writer.write(dataBuffer.toString()); // 서버에 넘어가는 변수값 전송
                writer.flush();

                // Sends the request and waits for the reply; HttpURLConnection throws IOException
                // for error status codes, which lands in the catch block.
                InputStream is = httpConn.getInputStream();

                InputStreamReader isr = new InputStreamReader(is, "UTF-8");

                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                // The reply is parsed as UTF-8 XML into a DOM tree.
                doc = db.parse(new InputSource(isr));
                httpConn.disconnect();

            } catch (Exception e) {
                // Any failure (network, HTTP status or XML) gives a null document, which every
                // onPostExecute treats as "do nothing".
                Log.e("log_tag ******", "Error in http connection SearchBook " + e.toString());
                doc = null;
            }

            return doc;
        }

        @Override
        protected void onPostExecute(Document doc) {

            // A failed fetch ends the chain: no service, no round times and no player list are
            // loaded.
            if (doc == null) {
                return;
            }
            // Each root record is read in turn; with more than one, the last record's event code
            // wins.
            NodeList nList = doc.getElementsByTagName("WELNOZA");

            for (int i = 0; i < nList.getLength(); i++) {
                Node node = nList.item(i);
                Element fstElmnt = (Element) node;

                NodeList nameElements = fstElmnt.getElementsByTagName("EVENT_CODE");
                Element nameElement0 = (Element) nameElements.item(0);
                nameElements = nameElement0.getChildNodes();
                // An EVENT_CODE element with no text has no child node, so "failed" is stored
                // instead. A missing EVENT_CODE element gives null at nameElement0.
                if (nameElements.item(0) != null) {

                    strEventCode = nameElements.item(0).getNodeValue();

                } else {

                    strEventCode = "failed";
                }
            }

            // Saved so getStartEventTask, setFinishGameTask, getRoundTime and getCurTimeTask can
            // send it.
            SharedPreferencesQRH("EVENT_CODE", strEventCode);

            // The service is started only after the event code has been saved.
            serviceStart();

            // Round times and players load in parallel; each needs only values already in
            // preferences.
            new getRoundTime().execute();

            new getPlayersList().execute();
        }

    }

    /**
     * Registers the status receiver, then starts the status service; if one is already running it
     * is killed first through its static instance and started again. Both branches end in
     * startService.
     */
    private void serviceStart() {

        // The receiver is registered before the service starts, so broadcasts sent right after the
        // start have a listener.
        registerReceiver(regiStatusReceiver, new IntentFilter("com.welnoza.qrhunter"));

        if (!isRunningRegiStatusService.isRunningService()) {
            Intent RegiStatusService = new Intent(this, RegiStatusNetworkService.class);
            startService(RegiStatusService);
        } else {

            RegiStatusNetworkService.mService.ServiceKill();

            Intent RegiStatusService = new Intent(this, RegiStatusNetworkService.class);
            startService(RegiStatusService);
        }
    }

    /**
     * Handles each status broadcast from the service: it updates the player count and, when the
     * finish flag is "1", runs the same finish steps as the Finish dialog.
     */
    private final BroadcastReceiver regiStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            itemList = intent.getParcelableArrayListExtra("REGI_STATUS_LIST");

            // The list is expected to hold at least one element; element 0 supplies the player
            // count, shown after the label string.
            mUserNumView.setText(getResources().getString(R.string.txtPlayerStatusAdmin) + itemList.get(0).getUserNum());

            // A finish flag of "1" means the game is over: the player list is reloaded, the finish
            // request is posted, the service is stopped and this receiver is removed.
            if (itemList.get(0).getIsFinish().equals("1")) {

                playersList.clear();
                new getPlayersList().execute();

                new setFinishGameTask().execute();

                // Exceptions are swallowed so the finish steps end quietly, for example when the
                // service instance or the registration is already gone.
                try {
                    if (isRunningRegiStatusService.isRunningService()) {
                        RegiStatusNetworkService.mService.ServiceKill();
                    }
                    unregisterReceiver(regiStatusReceiver);
                } catch (Exception e) {

                }
            }
        }
    };

    /**
     * Start button handler: only opens the confirmation dialog; the start request is sent from
     * GameStartOnClickListener.
     */
    public void btnStart(View v) {
        showDialog(DIALOG_START_GAME);
    }

    /**
     * Clears the list first because getPlayersList appends to it.
     */
    public void btnRefreshPlayer(View v) {
        playersList.clear();
        new getPlayersList().execute();
    }

    public void btnFinish(View v) {
        showDialog(DIALOG_FINISH_GAME);
    }

    /**
     * Builds and shows the dialog directly through AlertDialog.Builder; the value returned comes
     * from the superclass, not from the builder.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {

        AlertDialog.Builder builder;

        switch (id) {

            case DIALOG_START_GAME:

                builder = new AlertDialog.Builder(this);

                builder.setMessage(getResources().getString(R.string.txtMoniToastPressStart));
                // Cancelling by Back or by an outside touch goes to OnFinishCancelListener, which
                // only dismisses.
                builder.setCancelable(true);
                builder.setPositiveButton(getResources().getString(R.string.txtAdminOK), new GameStartOnClickListener());
                builder.setNegativeButton(getResources().getString(R.string.txtAdminCancel), new CancleStartOnClickListener());
                builder.setOnCancelListener(new OnFinishCancelListener());
                builder.create().show();

                // Each branch returns here, so later cases are not reached.
                return super.onCreateDialog(id, args);

            case DIALOG_FINISH_GAME:

                builder = new AlertDialog.Builder(this);

                builder.setMessage(getResources().getString(R.string.txtMoniToastFinish));
                builder.setCancelable(true);
                builder.setPositiveButton(getResources().getString(R.string.txtAdminOK), new RealFinishOnClickListener());
                builder.setNegativeButton(getResources().getString(R.string.txtAdminCancel), new CancleFinishOnClickListener());
                builder.setOnCancelListener(new OnFinishCancelListener());
                builder.create().show();

                return super.onCreateDialog(id, args);
        }

        return super.onCreateDialog(id, args);
    }

    /**
     * Shared by both dialogs; closing without a choice only dismisses.
     */
    private final class OnFinishCancelListener implements DialogInterface.OnCancelListener {
        public void onCancel(DialogInterface dialog) {
            dialog.dismiss();
        }
    }

    /**
     * Cancel on the start dialog: dismisses without any request.
     */
    private final class CancleStartOnClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }

    /**
     * Cancel on the finish dialog: dismisses without any request.
     */
    private final class CancleFinishOnClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }

    /**
     * Confirms the start: reloads players and sends the start request with the saved event code.
     */
    private final class GameStartOnClickListener implements DialogInterface.OnClickListener {

        public void onClick(DialogInterface dialog, int which) {

            playersList.clear();
            new getPlayersList().execute();

            // Takes the code saved by getEventCodeTask from preferences, not the field value.
            strEventCode = GetShared("EVENT_CODE");

            new getStartEventTask().execute();

            dialog.dismiss();
        }
    }

    /**
     * Confirms the finish: reloads players, posts the finish request, stops the service and
     * removes the receiver.
     */
    private final class RealFinishOnClickListener implements DialogInterface.OnClickListener {

        public void onClick(DialogInterface dialog, int which) {

            playersList.clear();
            new getPlayersList().execute();

            new setFinishGameTask().execute();

            // Wrapped so that a receiver already removed by the broadcast path, or a service
            // instance that is gone, does not stop the dialog from closing.
            try{
                if (isRunningRegiStatusService.isRunningService()) {
                    RegiStatusNetworkService.mService.ServiceKill();
                }
                unregisterReceiver(regiStatusReceiver);
            } catch (Exception e) {

            }

            dialog.dismiss();
        }
    }

    /**
     * Asks the server to start the event; a confirmed start hides Start, stores GMSTARTED and
     * loads round times.
     */
    private class getStartEventTask extends AsyncTask<Void, Void, Document> {

        @Override
        protected void onCancelled() {

        }

        @Override
        protected Document doInBackground(Void... params) {

            if (isCancelled())
                return null;

            try {
                StringBuffer dataBuffer = null;
                dataBuffer = new StringBuffer();

                // The event code is the only form field in this request.
                dataBuffer.append("EVENT_CODE").append("=").append(strEventCode);

                HttpURLConnection httpConn = (HttpURLConnection) urlEventStart.openConnection();

                httpConn.setDefaultUseCaches(false);
                httpConn.setDoInput(true);
                httpConn.setDoOutput(true);

                httpConn.setDefaultUseCaches(false);
                httpConn.setRequestMethod("POST");
                httpConn.setRequestProperty("content-type", "application/x-www-form-urlencoded");

                OutputStreamWriter outStream = new OutputStreamWriter(httpConn.getOutputStream(), "UTF-8");

                PrintWriter writer = new PrintWriter(outStream);
                writer.write(dataBuffer.toString()); // 서버에 넘어가는 변수값 전송
                writer.flush();

                InputStream is = httpConn.getInputStream();

                InputStreamReader isr = new InputStreamReader(is, "UTF-8");

                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                doc = db.parse(new InputSource(isr));
                httpConn.disconnect();

            } catch (Exception e) {
                Log.e("log_tag ******", "Error in http connection SearchBook " + e.toString());
                doc = null;
            }

            return doc;
        }

        @Override
        protected void onPostExecute(Document doc) {

            if (doc == null) {
                return;
            }
            NodeList nList = doc.getElementsByTagName("WELNOZA");

            for (int i = 0; i < nList.getLength(); i++) {
                Node node = nList.item(i);
                Element fstElmnt = (Element) node;

                // The UPDATE text is the server's status string; a present but empty tag gives
                // "failed".
                NodeList nameElements = fstElmnt.getElementsByTagName("UPDATE");
                Element nameElement0 = (Element) nameElements.item(0);
                nameElements = nameElement0.getChildNodes();
                if (nameElements.item(0) != null) {

                    strUpdate = nameElements.item(0).getNodeValue();

                } else {

                    strUpdate = "failed";
                }
            }

            // The constant comes first, so a reply with no root record (strUpdate still null) is
            // simply not a match. Any other value leaves Start visible so it can be pressed again.
            if ("SUCCESS_UPDATE_STATUS_STEAL".equals(strUpdate)) {

                Toast.makeText(GameMonitoringActivity.this, R.string.txtMoniToastStart, Toast.LENGTH_LONG).show();

                btnStart.setEnabled(false);
                btnStart.setVisibility(View.INVISIBLE);

                // Stored so onCreate hides Start if this screen is opened again.
                CustomSharedPre.putSharedPreference(GameMonitoringActivity.this, "GMSTARTED", "1");

                // Reloaded after the start so the clocks get the round end times the server now
                // has.
                new getRoundTime().execute();
            }
        }

    }

    /**
     * Loads the player list using the stored SECRET_CODE and appends one entry per PLAYERS element
     * to playersList.
     */
    private class getPlayersList extends AsyncTask<Void, Void, Document> {

        @Override
        protected void onCancelled() {

        }

        @Override
        protected Document doInBackground(Void... params) {

            if (isCancelled())
                return null;

            try {
                StringBuffer dataBuffer = null;
                dataBuffer = new StringBuffer();

                // The value is appended as stored, with no URL encoding.
                dataBuffer.append("SECRET_CODE").append("=").append(CustomSharedPre.GetShared(GameMonitoringActivity.this.getApplicationContext(), "SECRET_CODE"));

                HttpURLConnection httpConn = (HttpURLConnection) urlPlayersList.openConnection();

                httpConn.setDefaultUseCaches(false);
                httpConn.setDoInput(true);
                httpConn.setDoOutput(true);

                httpConn.setDefaultUseCaches(false);
                httpConn.setRequestMethod("POST");
                httpConn.setRequestProperty("content-type", "application/x-www-form-urlencoded");

                OutputStreamWriter outStream = new OutputStreamWriter(httpConn.getOutputStream(), "UTF-8");

                PrintWriter writer = new PrintWriter(outStream);
                writer.write(dataBuffer.toString()); // 서버에 넘어가는 변수값 전송
                writer.flush();

                InputStream is = httpConn.getInputStream();

                InputStreamReader isr = new InputStreamReader(is, "UTF-8");

                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                doc = db.parse(new InputSource(isr));
                httpConn.disconnect();

            } catch (Exception e) {
                Log.e("log_tag ******", "Error in http connection SearchBook " + e.toString());
                doc = null;
            }

            return doc;
        }

        @Override
        protected void onPostExecute(Document doc) {

            // The adapter is notified even on failure, so a list cleared by the caller shows as
            // empty instead of stale.
            if (doc == null) {
                mPlayersListAdapter.notifyDataSetChanged();
                return;
            }
            // Each PLAYERS element becomes one list row.
            NodeList nList = doc.getElementsByTagName("PLAYERS");

            for (int i = 0; i < nList.getLength(); i++) {

                Node node = nList.item(i);
                Element fstElmnt = (Element) node;

                ItemPlayersList itemPlayersList = new ItemPlayersList();

                // Each of the six tags is read the same way: a tag with no text gives "failed",
                // while a missing tag gives null at nameElement0.
                NodeList nameElements = fstElmnt.getElementsByTagName("team_have_money");
                Element nameElement0 = (Element) nameElements.item(0);
                nameElements = nameElement0.getChildNodes();
                if (nameElements.item(0) != null) {

                    itemPlayersList.setTeamHaveMoney(nameElements.item(0).getNodeValue());

                } else {

                    itemPlayersList.setTeamHaveMoney("failed");
                }

                nameElements = fstElmnt.getElementsByTagName("team_status");
                nameElement0 = (Element) nameElements.item(0);
                nameElements = nameElement0.getChildNodes();
                if (nameElements.item(0) != null) {

                    itemPlayersList.setTeamStatus(nameElements.item(0).getNodeValue());

                } else {

                    itemPlayersList.setTeamStatus("failed");
                }

                nameElements = fstElmnt.getElementsByTagName("user_unique_code");
                nameElement0 = (Element) nameElements.item(0);
                nameElements = nameElement0.getChildNodes();
                if (nameElements.item(0) != null) {

                    itemPlayersList.setUserUniqueCode(nameElements.item(0).getNodeValue());

                } else {

                    itemPlayersList.setUserUniqueCode("failed");
                }

                nameElements = fstElmnt.getElementsByTagName("user_team_code");
                nameElement0 = (Element) nameElements.item(0);
                nameElements = nameElement0.getChildNodes();
                if (nameElements.item(0) != null) {

                    itemPlayersList.setUserTeamCode(nameElements.item(0).getNodeValue());

                } else {

                    itemPlayersList.setUserTeamCode("failed");
                }

                nameElements = fstElmnt.getElementsByTagName("user_name");
                nameElement0 = (Element) nameElements.item(0);
                nameElements = nameElement0.getChildNodes();
                if (nameElements.item(0) != null) {

                    itemPlayersList.setUserName(nameElements.item(0).getNodeValue());

                } else {

                    itemPlayersList.setUserName("failed");
                }

                nameElements = fstElmnt.getElementsByTagName("user_team_number");
                nameElement0 = (Element) nameElements.item(0);
                nameElements = nameElement0.getChildNodes();
                if (nameElements.item(0) != null) {

                    itemPlayersList.setUserTeamNumber(nameElements.item(0).getNodeValue());

                } else {

                    itemPlayersList.setUserTeamNumber("failed");
                }

                // Appended in reply order, after the six fields are set.
                playersList.add(itemPlayersList);
            }

            // One notify after the loop redraws the list once for the whole reply.
            mPlayersListAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Posts the finish request. Any parsed reply, whatever its content, hides the refresh buttons,
     * clears the "pref" store and shows the finished toast.
     */
    private class setFinishGameTask extends AsyncTask<Void, Void, Document> {

        @Override
        protected void onCancelled() {

        }

        @Override
        protected Document doInBackground(Void... params) {

            if (isCancelled())
                return null;

            try {
                StringBuffer dataBuffer = null;
                dataBuffer = new StringBuffer();

                // Form body with two fields joined by "&", with the values as stored.
                dataBuffer.append("SECRET_CODE").append("=").append(GetShared("SECRET_CODE")).append("&")
                        .append("EVENT_CODE").append("=").append(GetShared("EVENT_CODE"));

                HttpURLConnection httpConn = (HttpURLConnection) urlEventFinish.openConnection();

                httpConn.setDefaultUseCaches(false);
                httpConn.setDoInput(true);
                httpConn.setDoOutput(true);

                httpConn.setDefaultUseCaches(false);
                httpConn.setRequestMethod("POST");
                httpConn.setRequestProperty("content-type", "application/x-www-form-urlencoded");

                OutputStreamWriter outStream = new OutputStreamWriter(httpConn.getOutputStream(), "UTF-8");

                PrintWriter writer = new PrintWriter(outStream);
                writer.write(dataBuffer.toString()); // 서버에 넘어가는 변수값 전송
                writer.flush();

                InputStream is = httpConn.getInputStream();

                InputStreamReader isr = new InputStreamReader(is, "UTF-8");

                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                doc = db.parse(new InputSource(isr));
                httpConn.disconnect();

            } catch (Exception e) {
                Log.e("log_tag ******", "Error in http connection SearchBook " + e.toString());
                doc = null;
            }

            return doc;
        }

        @Override
        protected void onPostExecute(Document doc) {

            // A null document leaves the buttons and preferences as they were.
            if (doc == null) {
                return;
            }
            // Refreshing makes no sense after the finish, so both refresh buttons are hidden.
            btnRefreshRound.setVisibility(View.INVISIBLE);
            btnRefreshPlayer.setVisibility(View.INVISIBLE);

            // Removes every key in the "pref" store, including EVENT_CODE and ADMIN_PW; if the
            // screen opens again, GetShared returns "fail" for them.
            SharedPreferences pref = getSharedPreferences("pref", MODE_PRIVATE);
            SharedPreferences.Editor edit = pref.edit();
            edit.clear();
            edit.commit();

            Toast.makeText(GameMonitoringActivity.this, R.string.txtMoniToastFinished, Toast.LENGTH_LONG).show();

        }

    }

    /**
     * Refreshes the clocks by fetching only the server's current time; the round end times stored
     * earlier are reused.
     */
    public void btnRefreshRound(View v) {

        new getCurTimeTask().execute();
    }

    /**
     * Loads the three round end times, the three round lengths and the server time, stores them in
     * preferences, then redraws the clocks.
     */
    private class getRoundTime extends AsyncTask<Void, Void, Document> {

        @Override
        protected void onCancelled() {

        }

        @Override
        protected Document doInBackground(Void... params) {
            if (isCancelled())
                return null;

            try {
                StringBuffer dataBuffer = null;
                dataBuffer = new StringBuffer();

                // Same two form fields as the finish request.
                dataBuffer.append("SECRET_CODE").append("=").append(GetShared("SECRET_CODE")).append("&")
                        .append("EVENT_CODE").append("=").append(GetShared("EVENT_CODE"));

                HttpURLConnection httpConn = (HttpURLConnection) urlRoundTime.openConnection();

                httpConn.setDefaultUseCaches(false);
                httpConn.setDoInput(true);
                httpConn.setDoOutput(true);

                httpConn.setDefaultUseCaches(false);
                httpConn.setRequestMethod("POST");
                httpConn.setRequestProperty("content-type", "application/x-www-form-urlencoded");

                OutputStreamWriter outStream = new OutputStreamWriter(httpConn.getOutputStream(), "UTF-8");

                PrintWriter writer = new PrintWriter(outStream);
                writer.write(dataBuffer.toString()); // 서버에 넘어가는 변수값 전송
                writer.flush();

                InputStream is = httpConn.getInputStream();

                InputStreamReader isr = new InputStreamReader(is, "UTF-8");

                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                doc = db.parse(new InputSource(isr));
                httpConn.disconnect();

            } catch (Exception e) {
                Log.e("log_tag ******", "Error in http connection SearchBook " + e.toString());
                doc = null;
            }

            return doc;
        }

        @Override
        protected void onPostExecute(Document doc) {

            if (doc == null) {
                return;
            }
            // Reads every ROUNDTIME element; with more than one, the last one's stored values win.
            NodeList nList = doc.getElementsByTagName("ROUNDTIME");

            for (int i = 0; i < nList.getLength(); i++) {
                Node node = nList.item(i);
                Element fstElmnt = (Element) node;

                NodeList nameElements = fstElmnt.getElementsByTagName("R1_TIME");
                Element nameElement0 = (Element) nameElements.item(0);
                nameElements = nameElement0.getChildNodes();
                if (nameElements.item(0) != null) {

                    strROneTime = nameElements.item(0).getNodeValue();
                    // Each value is stored only when the tag has text; otherwise the field becomes
                    // "failed" but the stored preference keeps its earlier value, which is what
                    // SetRoundTime reads.
                    CustomSharedPre.putSharedPreference(GameMonitoringActivity.this.getApplicationContext(), "R1_TIME", strROneTime);

                } else {

                    strROneTime = "failed";
                }

                nameElements = fstElmnt.getElementsByTagName("R2_TIME");
                nameElement0 = (Element) nameElements.item(0);
                nameElements = nameElement0.getChildNodes();
                if (nameElements.item(0) != null) {

                    strRTwoTime = nameElements.item(0).getNodeValue();
                    CustomSharedPre.putSharedPreference(GameMonitoringActivity.this.getApplicationContext(), "R2_TIME", strRTwoTime);

                } else {

                    strRTwoTime = "failed";
                }

                nameElements = fstElmnt.getElementsByTagName("R3_TIME");
                nameElement0 = (Element) nameElements.item(0);
                nameElements = nameElement0.getChildNodes();
                if (nameElements.item(0) != null) {

                    strRThreeTime = nameElements.item(0).getNodeValue();
                    CustomSharedPre.putSharedPreference(GameMonitoringActivity.this.getApplicationContext(), "R3_TIME", strRThreeTime);

                } else {

                    strRThreeTime = "failed";
                }

                nameElements = fstElmnt.getElementsByTagName("R1_INTERVAL_TIME");
                nameElement0 = (Element) nameElements.item(0);
                nameElements = nameElement0.getChildNodes();
                if (nameElements.item(0) != null) {

                    strROneIntervalTime = nameElements.item(0).getNodeValue();
                    // Round lengths are only used for display, with ":00" appended by
                    // SetRoundTime.
                    CustomSharedPre.putSharedPreference(GameMonitoringActivity.this.getApplicationContext(), "R1_INTERVAL_TIME", strROneIntervalTime);

                } else {

                    strROneIntervalTime = "failed";
                }

                nameElements = fstElmnt.getElementsByTagName("R2_INTERVAL_TIME");
                nameElement0 = (Element) nameElements.item(0);
                nameElements = nameElement0.getChildNodes();
                if (nameElements.item(0) != null) {

                    strRTwoIntervalTime = nameElements.item(0).getNodeValue();
                    CustomSharedPre.putSharedPreference(GameMonitoringActivity.this.getApplicationContext(), "R2_INTERVAL_TIME", strRTwoIntervalTime);

                } else {

                    strRTwoIntervalTime = "failed";
                }

                nameElements = fstElmnt.getElementsByTagName("R3_INTERVAL_TIME");
                nameElement0 = (Element) nameElements.item(0);
                nameElements = nameElement0.getChildNodes();
                if (nameElements.item(0) != null) {

                    strRThreeIntervalTime = nameElements.item(0).getNodeValue();
                    CustomSharedPre.putSharedPreference(GameMonitoringActivity.this.getApplicationContext(), "R3_INTERVAL_TIME", strRThreeIntervalTime);

                } else {

                    strRThreeIntervalTime = "failed";
                }

                // The server time comes in the same reply, so the end times and the "now" used for
                // the countdowns match each other.
                nameElements = fstElmnt.getElementsByTagName("CUR_TIME");
                nameElement0 = (Element) nameElements.item(0);
                nameElements = nameElement0.getChildNodes();
                if (nameElements.item(0) != null) {

                    strCurTime = nameElements.item(0).getNodeValue();
                    CustomSharedPre.putSharedPreference(GameMonitoringActivity.this.getApplicationContext(), "CUR_TIME", strCurTime);

                } else {

                    strCurTime = "failed";
                }
            }

            // Runs after all keys are stored, since SetRoundTime reads only from preferences.
            SetRoundTime();
        }

    }

    /**
     * Fetches only the server's current time, stores it as CUR_TIME and recomputes the countdowns
     * from the stored round end times.
     */
    private class getCurTimeTask extends AsyncTask<Void, Void, Document> {

        @Override
        protected void onCancelled() {

        }

        @Override
        protected Document doInBackground(Void... params) {
            if (isCancelled())
                return null;

            try {
                StringBuffer dataBuffer = null;
                dataBuffer = new StringBuffer();

                // Same SECRET_CODE and EVENT_CODE fields as getRoundTime, read through
                // CustomSharedPre.
                dataBuffer.append("SECRET_CODE").append("=").append(CustomSharedPre.GetShared(GameMonitoringActivity.this.getApplicationContext(), "SECRET_CODE")).append("&")
                        .append("EVENT_CODE").append("=").append(CustomSharedPre.GetShared(GameMonitoringActivity.this.getApplicationContext(), "EVENT_CODE"));

                HttpURLConnection httpConn = (HttpURLConnection) urlGetCurTime.openConnection();

                httpConn.setDefaultUseCaches(false);
                httpConn.setDoInput(true);
                httpConn.setDoOutput(true);

                httpConn.setDefaultUseCaches(false);
                httpConn.setRequestMethod("POST");
                httpConn.setRequestProperty("content-type", "application/x-www-form-urlencoded");

                OutputStreamWriter outStream = new OutputStreamWriter(httpConn.getOutputStream(), "UTF-8");

                PrintWriter writer = new PrintWriter(outStream);
                writer.write(dataBuffer.toString()); // 서버에 넘어가는 변수값 전송
                writer.flush();

                InputStream is = httpConn.getInputStream();

                InputStreamReader isr = new InputStreamReader(is, "UTF-8");

                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                doc = db.parse(new InputSource(isr));
                httpConn.disconnect();

            } catch (Exception e) {
                Log.e("log_tag ******", "Error in http connection SearchBook " + e.toString());
                doc = null;
            }

            return doc;
        }

        @Override
        protected void onPostExecute(Document doc) {

            if (doc == null) {
                return;
            }
            // The time is read from the root records, not from a ROUNDTIME element as in
            // getRoundTime.
            NodeList nList = doc.getElementsByTagName("WELNOZA");

            for (int i = 0; i < nList.getLength(); i++) {
                Node node = nList.item(i);
                Element fstElmnt = (Element) node;

                NodeList nameElements = fstElmnt.getElementsByTagName("CUR_TIME");
                Element nameElement0 = (Element) nameElements.item(0);
                nameElements = nameElement0.getChildNodes();
                if (nameElements.item(0) != null) {

                    strCurTime = nameElements.item(0).getNodeValue();
                    // Overwrites the earlier CUR_TIME so SetRoundTime counts from the new server
                    // time.
                    CustomSharedPre.putSharedPreference(GameMonitoringActivity.this.getApplicationContext(), "CUR_TIME", strCurTime);

                } else {

                    strCurTime = "failed";
                }
            }

            // With a later CUR_TIME, each running timer is replaced by one with less time left, or
            // the next round's timer starts.
            SetRoundTime();
        }

    }

    /**
     * Milliseconds from strCurTime to strFinishTime as converted by DateToMilliSec. Example: an
     * end 90,000 ms after the current time gives 90000, and equal times give 0, which SetRoundTime
     * treats as an ended round.
     */
    private long CalcCountDownTime(String strFinishTime, String strCurTime) {

        DateToMilliSec mDateToMilliSec = new DateToMilliSec();

        return (mDateToMilliSec.transform(strFinishTime) - mDateToMilliSec.transform(strCurTime));
    }

    /**
     * Removes the status receiver when the screen is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // The receiver may already be removed by a finish, or never registered if the
            // event-code fetch failed; unregisterReceiver then throws IllegalArgumentException,
            // which is swallowed here.
            unregisterReceiver(regiStatusReceiver);
        } catch (Exception e) {
        }
    }
}
