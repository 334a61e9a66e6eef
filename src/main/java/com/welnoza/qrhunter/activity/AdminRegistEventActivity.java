/*
 * Admin screen that sets up a game. On creation it posts the stored secret code to a reset
 * endpoint, then lets the admin pick three round intervals (1 to 60) and a reward amount. Pressing
 * register posts these with the stored admin password and secret code to the event endpoint. When
 * the XML reply's UPDATE text reports success, a second request posts the secret code to the
 * treasure endpoint, and any parsed reply to that opens GameMonitoringActivity and closes this
 * screen. The three AsyncTasks share the URL fields built by SetURL and the doc field, and all
 * credentials come from the "pref" SharedPreferences file.
 */
package com.welnoza.qrhunter.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Toast;

import com.welnoza.qrhunter.R;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class AdminRegistEventActivity extends AppCompatActivity {
    /**
     * Built once in SetURL before any task starts; each task opens its connection from one of
     * these.
     */
    URL urlSetEvent, urlSetTresure, urlGameReset;
    /**
     * Last parsed server reply, written by whichever task's doInBackground ran last; each task
     * also returns it, and onPostExecute works on that returned value, not on this field.
     */
    Document doc = null;
    EditText editMoney;
    NumberPicker numberPickerOne, numberPickerTwo, numberPickerThree;
    /**
     * Request values captured on the UI thread in btnEventRegist before setEventTask starts;
     * rltUpdate holds the UPDATE text from the latest event reply.
     */
    String strAdminPw, strSecretCode, strGameKinds, strMoneyGameReward, rltUpdate;
    /**
     * Round intervals sent with the event; the initial values match the pickers' defaults set in
     * onCreate, so untouched pickers still send 15, 10 and 10.
     */
    int timeNpOne = 15, timeNpTwo = 10, timeNpThree = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.admin_regist_activity);

        editMoney = (EditText) findViewById(R.id.editMoney);
        numberPickerOne = (NumberPicker) findViewById(R.id.numberPickerOne);
        numberPickerTwo = (NumberPicker) findViewById(R.id.numberPickerTwo);
        numberPickerThree = (NumberPicker) findViewById(R.id.numberPickerThree);

        // Each picker allows 1 to 60; its listener below copies every change into the matching
        // timeNp field, which is what the request actually reads.
        numberPickerOne.setMinValue(1);
        numberPickerOne.setMaxValue(60);
        numberPickerOne.setValue(15);

        numberPickerTwo.setMinValue(1);
        numberPickerTwo.setMaxValue(60);
        numberPickerTwo.setValue(10);

        numberPickerThree.setMinValue(1);
        numberPickerThree.setMaxValue(60);
        numberPickerThree.setValue(10);

        numberPickerOne.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                timeNpOne = newVal ;
            }
        });

        numberPickerTwo.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                timeNpTwo = newVal ;
            }
        });

        numberPickerThree.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                timeNpThree = newVal ;
            }
        });

        // The URLs must exist before any task runs, so SetURL has to come before the reset task.
        SetURL();

        // Resets the game on the server each time this screen is created; the reply is not
        // inspected.
        new resetGameTask().execute();
    }

    /**
     * Click handler for registering an event; only game kind 1 is sent. An empty reward shows a
     * toast and sends nothing; otherwise the credentials are read now so the background task works
     * with fixed values.
     */
    public void btnEventRegist(View v) {
        strGameKinds="1";
        strMoneyGameReward = editMoney.getText().toString();

        if(strMoneyGameReward != null){
            if(!strMoneyGameReward.equals("")){
                strAdminPw = GetShared("ADMIN_PW");
                strSecretCode = GetShared("SECRET_CODE");

                new setEventTask().execute();
            } else {
                Toast.makeText(this, "획득코인을 입력해주세요.", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, "획득코인을 입력해주세요.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads from the private "pref" file and returns "fail" when the key is absent, so requests
     * still go out with that text rather than a null.
     */
    private String GetShared(String key) {
        SharedPreferences getPref = getSharedPreferences("pref", Activity.MODE_PRIVATE);
        return getPref.getString(key, "fail");
    }

    private void SetURL(){
        try {
            urlSetEvent = new URL("http://www.game-server.example/qrhunter/php/qrh_admin_regist_event.php");
            urlSetTresure = new URL("http://www.game-server.example/qrhunter/php/qrh_admin_set_tresure.php");
            urlGameReset = new URL ("http://www.game-server.example/qrhunter/php/qrh_admin_game_reset.php");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the secret code to the treasure endpoint; started only after a successful event
     * update, and any parsed reply moves on to monitoring.
     */
    private class setTresureTask extends AsyncTask<Void, Void, Document> {
        @Override
        protected void onCancelled() {
        }

        @Override
        protected Document doInBackground(Void... arg) {
            // If cancelled before starting, returns null without opening a connection.
            if (isCancelled() == true) {
                return null;
            }

            try {
                StringBuffer buffer = new StringBuffer();
                // The form body is a single field, e.g. SECRET_CODE=abc for a stored code abc;
                // URLEncoder turns spaces into + and escapes reserved characters.
                buffer.append("SECRET_CODE").append("=").append(URLEncoder.encode(GetShared("SECRET_CODE"), "UTF-8"));

                HttpURLConnection conn = (HttpURLConnection) urlSetTresure.openConnection();
                conn.setDefaultUseCaches(false);
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setDefaultUseCaches(false);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("content-type", "application/x-www-form-urlencoded");

                OutputStreamWriter outStream = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
                PrintWriter writer = new PrintWriter(outStream); writer.write(buffer.toString());
                writer.flush();

                // getInputStream completes the request and throws on an error status; the catch
                // then sets doc to null so onPostExecute stops early.
                InputStreamReader tmp = new InputStreamReader(conn.getInputStream(), "UTF-8");
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                InputSource is = new InputSource(tmp);

                doc = db.parse(is);
                conn.disconnect();

            } catch (Exception e) {
                Log.e("log_tag ******", "Error in http connection SearchBook " + e.toString());
                doc = null;
            }

            return doc;
        }

        @Override
        protected void onPostExecute(Document doc) {
            // no response could be read
            if (doc == null) {
                return;
            }
            // Any well-formed XML reply counts as success here; its content is not checked.
            NextActivity();
        }
    }

    /**
     * Finishing after starting monitoring means Back does not return to the registration form.
     */
    private void NextActivity(){
        Intent newintent = new Intent(AdminRegistEventActivity.this, GameMonitoringActivity.class);
        startActivity(newintent);
        finish();
    }

    /**
     * Posts the event settings and, when the reply reports a successful update, chains
     * setTresureTask.
     */
    private class setEventTask extends AsyncTask<Void, Void, Document> {
        @Override
        protected void onCancelled() {
        }

        @Override
        protected Document doInBackground(Void... arg) {
            if (isCancelled() == true) {
                return null;
            }

            try {
                StringBuffer buffer = new StringBuffer();
                // With reward 500 and untouched pickers the body becomes
                // ADMIN_PW=…&SECRET_CODE=…&GAME_KINDS=1&MONEY_GAME_REWARD=500&ROUND_ONE_INTERVAL_TIME=15&ROUND_TWO_INTERVAL_TIME=10&ROUND_THREE_INTERVAL_TIME=10;
                // GAME_KINDS and the interval ints are appended unencoded since they hold only
                // digits.
                buffer.append("ADMIN_PW").append("=").append(URLEncoder.encode(strAdminPw, "UTF-8")).append("&");
                buffer.append("SECRET_CODE").append("=").append(URLEncoder.encode(strSecretCode, "UTF-8")).append("&");
                buffer.append("GAME_KINDS").append("=").append(strGameKinds).append("&");
                buffer.append("MONEY_GAME_REWARD").append("=").append(URLEncoder.encode(strMoneyGameReward, "UTF-8")).append("&");
                buffer.append("ROUND_ONE_INTERVAL_TIME").append("=").append(timeNpOne).append("&");
                buffer.append("ROUND_TWO_INTERVAL_TIME").append("=").append(timeNpTwo).append("&");
                buffer.append("ROUND_THREE_INTERVAL_TIME").append("=").append(timeNpThree);


                HttpURLConnection conn = (HttpURLConnection) urlSetEvent.openConnection();
                conn.setDefaultUseCaches(false);
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setDefaultUseCaches(false);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("content-type", "application/x-www-form-urlencoded");

                OutputStreamWriter outStream = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
                PrintWriter writer = new PrintWriter(outStream); writer.write(buffer.toString());
                writer.flush();

                InputStreamReader tmp = new InputStreamReader(conn.getInputStream(), "UTF-8");
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                InputSource is = new InputSource(tmp);

                doc = db.parse(is);
                conn.disconnect();

            } catch (Exception e) {
                Log.e("log_tag ******", "Error in http connection SearchBook " + e.toString());
                doc = null;
            }

            return doc;
        }

        @Override
        protected void onPostExecute(Document doc) {
            // no response could be read
            if (doc == null) {
                return;
            }
            // Reads the text of the first UPDATE child under each WELNOZA element; with several,
            // the last one wins, and with none rltUpdate keeps its earlier value.
            NodeList data = doc.getElementsByTagName("WELNOZA");
            for (int i = 0; i < data.getLength(); i++) {

                Element e = (Element) data.item(i);
                NodeList update = e.getElementsByTagName("UPDATE");
                Element line = (Element) update.item(0);

                NodeList nodeits = line.getChildNodes();
                // An empty UPDATE element has no text child, which is recorded as failed.
                if (nodeits.item(0) != null) {
                    rltUpdate = nodeits.item(0).getNodeValue();
                } else {
                    rltUpdate = "failed";
                }
            }

            // Putting the constants first keeps a null rltUpdate from throwing; either success
            // value starts the treasure request, and anything else ends the flow without a
            // message.
            if("SUCCESS_UPDATE_MONEY_GAME".equals(rltUpdate) || "SUCCESS_UPDATE_COIN_GAME".equals(rltUpdate)){
                new setTresureTask().execute();
            }
        }
    }




    /**
     * Posts the stored secret code to the reset endpoint; started from onCreate, and its reply is
     * ignored.
     */
    private class resetGameTask extends AsyncTask<Void, Void, Document> {
        @Override
        protected void onCancelled() {
        }

        @Override
        protected Document doInBackground(Void... arg) {
            if (isCancelled() == true) {
                return null;
            }

            try {
                StringBuffer buffer = new StringBuffer();
                // GetShared runs on the background thread here, whereas setEventTask uses values
                // read on the UI thread.
                buffer.append("SECRET_CODE").append("=").append(URLEncoder.encode(GetShared("SECRET_CODE"), "UTF-8"));

                HttpURLConnection conn = (HttpURLConnection) urlGameReset.openConnection();
                conn.setDefaultUseCaches(false);
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setDefaultUseCaches(false);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("content-type", "application/x-www-form-urlencoded");

                OutputStreamWriter outStream = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
                PrintWriter writer = new PrintWriter(outStream); writer.write(buffer.toString());
                writer.flush();

                InputStreamReader tmp = new InputStreamReader(conn.getInputStream(), "UTF-8");
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                InputSource is = new InputSource(tmp);

                doc = db.parse(is);
                conn.disconnect();

            } catch (Exception e) {
                Log.e("log_tag ******", "Error in http connection SearchBook " + e.toString());
                doc = null;
            }

            return doc;
        }



        @Override
        protected void onPostExecute(Document doc) {
        }
    }
}
