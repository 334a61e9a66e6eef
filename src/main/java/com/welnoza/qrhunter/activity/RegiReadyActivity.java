/*
 * Shows a registered player's name and number while waiting for an event to start, and lists the
 * player's team as chips that are rebuilt on each broadcast from a background registration
 * service. onCreate fills the header from shared preferences, sets the URLs and then starts the
 * service, whose broadcasts on the action "com.welnoza.qrhunter" reach userRegiReceiver. When a
 * broadcast carries EVENT_STATUS "1", the receiver unregisters itself and posts the user's unique
 * code to the money endpoint; the returned EVENT_CODE is saved and GameActivity opens. A separate
 * button posts a delete request and, on the exact success reply, clears the stored registration
 * and returns to RegiQrNameActivity.
 */
package com.welnoza.qrhunter.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import chipcloud.ChipCloud;
import chipcloud.ChipCloudConfig;

import com.google.android.flexbox.FlexboxLayout;
import com.welnoza.qrhunter.R;
import com.welnoza.qrhunter.service.IsRunningUserRegiService;
import com.welnoza.qrhunter.service.UserRegiNetworkService;
import com.welnoza.qrhunter.service.UserRegiParcerable;
import com.welnoza.qrhunter.utils.Constants;
import com.welnoza.qrhunter.utils.CustomSharedPre;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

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
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * 등록완료 후 이벤트 시작을 대기하다가 게임을 시작하게 된다.
 */
public class RegiReadyActivity extends AppCompatActivity {

    /**
     * Holds the last XML reply parsed by either background task; each doInBackground writes it and
     * returns it, or sets it to null on any error.
     */
    Document doc = null;
    IsRunningUserRegiService isRunningUserRegiService;
    /**
     * Filled by SetURL; if construction failed a field stays null, openConnection then throws
     * inside the task's catch, and the task yields a null document.
     */
    URL urlDeleteUserInfo, urlGetUserInfo, urlInsertMoneyInfo;

    ImageLoader ilLayout;
    RelativeLayout container;
    DisplayImageOptions options;
    ImageLoaderConfiguration config;

    FlexboxLayout myteamFlexbox;
    ChipCloud myTeamCloud;
    ChipCloudConfig cloudConfig;

    TextView txtMyName, txtMyNumber;
    /**
     * Overwritten for each list entry in the receiver, so after a broadcast they hold the values
     * of the last entry.
     */
    String strUserTeamCode, strUserTeamNumber;        //여기에는 내 자신과 팀에 가입한 사람들의 정보임
    String strName;
    /**
     * Null before the first reply, which the delete result check treats as failure.
     */
    String strResultDel;
    String strEventCode;
    String strEventStatus;
    /**
     * Replaced, not appended to, by each broadcast's USER_REGI_LIST extra.
     */
    private ArrayList<UserRegiParcerable> itemList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.regi_ready_activity);

        txtMyName = (TextView) findViewById(R.id.txtMyName);
        txtMyNumber = (TextView) findViewById(R.id.txtMyNumber);

        /* set background image */
        container = (RelativeLayout) findViewById(R.id.container);
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_launcher_background)
                .showImageForEmptyUri(R.drawable.ic_launcher_background)
                .showImageOnFail(R.drawable.ic_launcher_background)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(0))
                .build();

        // Process-wide loader setup: the LIFO queue loads the most recently requested image first,
        // and the disk cache is capped at 50 MB with MD5-hashed file names.
        config = new ImageLoaderConfiguration.Builder(this)
                .threadPriority(3)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .diskCacheSize(50 * 1024 * 1024) // 50 Mb
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .writeDebugLogs()
                .build();

        // init must run before getInstance().loadImage below can use the loader.
        ImageLoader.getInstance().init(config);

        // Loads the drawable asynchronously; the background changes only once loading completes,
        // so the screen first appears without it.
        ImageLoader.getInstance().loadImage("drawable://2130837597", new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);
                container.setBackgroundDrawable(new BitmapDrawable(loadedImage));
            }
        });

        // Checked here through ServiceStart and again in onDestroy to decide whether the running
        // service must be killed.
        isRunningUserRegiService = new IsRunningUserRegiService(this);

        myteamFlexbox = (FlexboxLayout) findViewById(R.id.flexbox_myteam);
        cloudConfig = new ChipCloudConfig()
                .selectMode(ChipCloud.SelectMode.none)
                .checkedChipColor(Color.parseColor("#ddaa00"))
                .checkedTextColor(Color.parseColor("#ffffff"))
                .uncheckedChipColor(Color.parseColor("#e0e0e0"))
                .uncheckedTextColor(Color.parseColor("#000000"));

        myTeamCloud = new ChipCloud(this, myteamFlexbox, cloudConfig);

        txtMyName.setText(CustomSharedPre.GetShared(this, "USER_NAME"));
        // Number shown as the value QR_USER_HASH_MAP gives for the stored QR code, a hyphen, then
        // the stored team number; a mapped value "A" and team number "3" give "A-3".
        txtMyNumber.setText(Constants.QR_USER_HASH_MAP.get(CustomSharedPre.GetShared(this, "USER_QR_CODE")) + "-" + CustomSharedPre.GetShared(this, "USER_TEAM_NUMBER"));

        // URLs are set before the service starts, so they exist when a status "1" broadcast starts
        // insertMoneyInfoTask.
        SetURL();
        ServiceStart();
    }

    /**
     * Opens the add-team screen on top of this one; this activity is not finished, so its receiver
     * stays registered.
     */
    public void btnAddMyTeam(View view) {
        Intent intent = new Intent(this, RegiAddTeamActivity.class);
        startActivity(intent);
    }

    /**
     * Button handler; the server's answer is handled on the main thread in
     * deleteUserInfoTask.onPostExecute.
     */
    public void btnInit(View view){
        new deleteUserInfoTask().execute();
    }

    /**
     * Background POST that removes this user's registration on the server, then reads the XML
     * reply on the main thread.
     */
    private class deleteUserInfoTask extends AsyncTask<Void, Void, Document> {
        @Override
        protected void onCancelled() {
        }

        @Override
        protected Document doInBackground(Void... params) {

            // A task already cancelled returns no document; AsyncTask then calls onCancelled
            // instead of onPostExecute.
            if (isCancelled()) {
                return null;
            }

            try {

                // Form body of four key=value pairs joined by "&"; only the name and QR code are
                // URL-encoded, so a name "Ann Lee" is sent as "Ann+Lee" while the other two values
                // go as stored.
                StringBuffer postData = new StringBuffer();
                postData.append("SECRET_CODE").append("=").append(CustomSharedPre.GetShared(RegiReadyActivity.this, "SECRET_CODE")).append("&");
                postData.append("USER_NAME").append("=").append(URLEncoder.encode(CustomSharedPre.GetShared(RegiReadyActivity.this, "USER_NAME"), "UTF-8")).append("&");
                postData.append("USER_QR_CODE").append("=").append(URLEncoder.encode(CustomSharedPre.GetShared(RegiReadyActivity.this, "USER_QR_CODE"), "UTF-8")).append("&");
                postData.append("USER_UNIQUE_CODE").append("=").append(CustomSharedPre.GetShared(RegiReadyActivity.this, "USER_UNIQUE_CODE"));

                HttpURLConnection httpcon = (HttpURLConnection) urlDeleteUserInfo.openConnection();
                httpcon.setDefaultUseCaches(false);
                httpcon.setDoInput(true);      //InputStream 받는 용으로 사용할 것인지
                httpcon.setDoOutput(true);     //OutputStream 전송 용으로 사용할 것인지
                httpcon.setDefaultUseCaches(false);   //Cache 설정 여부
                httpcon.setRequestMethod("POST");     //데이터 POST 방식으로 전송
                httpcon.setRequestProperty("content-type", "application/x-www-form-urlencoded");

                // The body is written as UTF-8 to match the encoding used for the name and QR
                // code.
                OutputStreamWriter outStream = new OutputStreamWriter(httpcon.getOutputStream(), "UTF-8");

                PrintWriter writer = new PrintWriter(outStream);
                writer.write(postData.toString());
                // flush sends the buffered body; getInputStream below then completes the request
                // and waits for the reply.
                writer.flush();

                InputStreamReader tmp = new InputStreamReader(httpcon.getInputStream(), "UTF-8");
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                try {
                    // Refusing DOCTYPE declarations keeps the reply from bringing in external
                    // entities; a parser lacking the feature throws ParserConfigurationException
                    // and parsing goes on without it.
                    dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (ParserConfigurationException ignored) {
                    // parser without this feature
                }
                DocumentBuilder db = dbf.newDocumentBuilder();

                doc = db.parse(new InputSource(tmp));
                httpcon.disconnect();

            } catch (Exception e) {
                // Any network, encoding or parse failure ends here and yields null, which
                // onPostExecute reports as a failed delete.
                Log.e("log_tag ******", "Error in http connection SearchBook " + e.toString());
                doc = null;
            }
            return doc;
        }

        @Override
        protected void onPostExecute(Document doc) {

            if (doc == null) {
                Toast.makeText(RegiReadyActivity.this, "삭제에 실패했습니다. ", Toast.LENGTH_LONG).show();
                return;
            }

            // Each WELNOZA element's first UPDATE child is read in turn, so with several elements
            // the last one's text decides; an UPDATE with no text counts as "failed".
            NodeList nodeList = doc.getElementsByTagName("WELNOZA");
            for (int i = 0; i < nodeList.getLength(); i++) {
                org.w3c.dom.Element row = (org.w3c.dom.Element) nodeList.item(i);
                org.w3c.dom.Element items = (org.w3c.dom.Element) row.getElementsByTagName("UPDATE").item(0);

                NodeList lstNm = items.getChildNodes();

                if (lstNm.item(0) != null) {
                    strResultDel = lstNm.item(0).getNodeValue();
                } else {
                    strResultDel = "failed";
                }
                Log.d("strResultDel", strResultDel);
            }

            // Only the exact text SUCCESS_DELETE_USER_INFO counts as success; the constant comes
            // first so a null result just compares false.
            if ("SUCCESS_DELETE_USER_INFO".equals(strResultDel)) {

                Toast.makeText(RegiReadyActivity.this, "삭제되었습니다. ", Toast.LENGTH_LONG).show();
                // These four keys make up the stored registration; SECRET_CODE and
                // USER_UNIQUE_CODE are left in place.
                CustomSharedPre.removePreferences(RegiReadyActivity.this, "USER_QR_CODE");
                CustomSharedPre.removePreferences(RegiReadyActivity.this, "USER_NAME");
                CustomSharedPre.removePreferences(RegiReadyActivity.this, "USER_TEAM_CODE");
                CustomSharedPre.removePreferences(RegiReadyActivity.this, "USER_TEAM_NUMBER");

                Intent intent = new Intent(getApplicationContext(), RegiQrNameActivity.class);
                startActivity(intent);
                // finish closes this screen; its onDestroy then stops the service and unregisters
                // the receiver.
                finish();

            } else {
                Toast.makeText(RegiReadyActivity.this, "삭제에 실패했습니다. ", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Background POST of the user's unique code to the money endpoint, sent once the event has
     * started; its reply supplies the event code.
     */
    private class insertMoneyInfoTask extends AsyncTask<Void, Void, Document> {
        @Override
        protected void onCancelled() {
        }

        @Override
        protected Document doInBackground(Void... params) {

            if (isCancelled()) {
                return null;
            }

            try {

                StringBuffer postData = new StringBuffer();
                postData.append("SECRET_CODE").append("=").append(CustomSharedPre.GetShared(RegiReadyActivity.this, "SECRET_CODE")).append("&");
                postData.append("USER_UNIQUE_CODE").append("=").append(CustomSharedPre.GetShared(RegiReadyActivity.this, "USER_UNIQUE_CODE"));

                HttpURLConnection httpcon = (HttpURLConnection) urlInsertMoneyInfo.openConnection();
                httpcon.setDefaultUseCaches(false);
                httpcon.setDoInput(true);      //InputStream 받는 용으로 사용할 것인지
                httpcon.setDoOutput(true);     //OutputStream 전송 용으로 사용할 것인지
                httpcon.setDefaultUseCaches(false);   //Cache 설정 여부
                httpcon.setRequestMethod("POST");     //데이터 POST 방식으로 전송
                httpcon.setRequestProperty("content-type", "application/x-www-form-urlencoded");

                OutputStreamWriter outStream = new OutputStreamWriter(httpcon.getOutputStream(), "UTF-8");

                PrintWriter writer = new PrintWriter(outStream);
                writer.write(postData.toString());
                writer.flush();

                InputStreamReader tmp = new InputStreamReader(httpcon.getInputStream(), "UTF-8");
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                try {
                    dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (ParserConfigurationException ignored) {
                    // parser without this feature
                }
                DocumentBuilder db = dbf.newDocumentBuilder();

                doc = db.parse(new InputSource(tmp));
                httpcon.disconnect();

            } catch (Exception e) {
                Log.e("log_tag ******", "Error in http connection SearchBook " + e.toString());
                doc = null;
            }
            return doc;
        }

        @Override
        protected void onPostExecute(Document doc) {

            // no answer: wait for the next poll that says the game has started
            if (doc == null) {
                // The receiver unregistered itself when status "1" arrived, so registering it
                // again lets a later status "1" broadcast retry this request.
                registerReceiver(userRegiReceiver, new IntentFilter("com.welnoza.qrhunter"));
                return;
            }
            // Every WELNOZA element stores its EVENT_CODE in preferences, so the last one wins;
            // empty text is stored as "failed".
            NodeList nodeList = doc.getElementsByTagName("WELNOZA");
            for (int i = 0; i < nodeList.getLength(); i++) {
                org.w3c.dom.Element row = (org.w3c.dom.Element) nodeList.item(i);
                org.w3c.dom.Element items = (org.w3c.dom.Element) row.getElementsByTagName("EVENT_CODE").item(0);

                NodeList lstNm = items.getChildNodes();
                if (lstNm.item(0) != null) {
                    strEventCode = lstNm.item(0).getNodeValue();
                } else {
                    strEventCode = "failed";
                }
                Log.d("strEventCode", strEventCode);
                CustomSharedPre.putSharedPreference(RegiReadyActivity.this, "EVENT_CODE", strEventCode);
            }
            // GameActivity opens whenever a document came back, even if the stored event code is
            // "failed".
            NextActivity();
        }
    }

    /**
     * The receiver is registered before the service starts, so the first broadcast already has a
     * listener. A service already running is killed through its static instance and started again,
     * so it begins afresh with this screen listening.
     */
    private void ServiceStart() {
        registerReceiver(userRegiReceiver, new IntentFilter("com.welnoza.qrhunter"));
        if (!isRunningUserRegiService.isRunningService()) {
            startService(new Intent(this, UserRegiNetworkService.class));
        } else {
            UserRegiNetworkService.mService.ServiceKill();
            startService(new Intent(this, UserRegiNetworkService.class));
        }
    }

    /**
     * finish drops this screen so onDestroy stops the service.
     */
    private void NextActivity() {
        Intent intent = new Intent(this, GameActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * A malformed URL only prints a stack trace and leaves that field null.
     */
    private void SetURL() {
        try {
            urlDeleteUserInfo = new URL("http://www.qrgame-api.example/qrhunter/php/qrh_user_regist_delete_me.php");
            urlGetUserInfo = new URL("http://www.qrgame-api.example/qrhunter/php/qrh_user_get_regi.php");
            urlInsertMoneyInfo = new URL("http://www.qrgame-api.example/qrhunter/php/qrh_user_regist_money.php");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the service if it still runs, then unregisters the receiver; unregisterReceiver
        // throws IllegalArgumentException when the receiver is not registered, as after status
        // "1", and the empty catch absorbs it.
        try {
            if (isRunningUserRegiService.isRunningService())
                UserRegiNetworkService.mService.ServiceKill();
            unregisterReceiver(userRegiReceiver);
        } catch (Exception ex) {
        }
    }

    /**
     * Back is ignored, so this screen is left only by a successful delete or by the event
     * starting.
     */
    @Override
    public void onBackPressed() {
        /* do nothing */
    }

    /**
     * Handles each service broadcast: rebuilds the team chips from USER_REGI_LIST, then checks
     * whether the event has started.
     */
    private final BroadcastReceiver userRegiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Old chips are removed and a new ChipCloud built, so the list shows only the latest
            // broadcast instead of piling up.
            myteamFlexbox.removeAllViews();
            myTeamCloud = new ChipCloud(RegiReadyActivity.this, myteamFlexbox, cloudConfig);

            strEventStatus = intent.getExtras().getString("EVENT_STATUS");
            Log.d("strEventStatus", strEventStatus);
            itemList = intent.getParcelableArrayListExtra("USER_REGI_LIST");

            // A missing list or a failing entry throws here and is swallowed, keeping the chips
            // added before the failure.
            try {
                for (int i = 0; i < itemList.size(); i++) {

                    Log.d("USER_REGI_LIST", "******" + String.valueOf(i));
                    strUserTeamCode = (itemList.get(i)).getUserTeamCode();
                    Log.d("strUserTeamCode", strUserTeamCode);
                    strUserTeamNumber = (itemList.get(i)).getUserTeamNumber();
                    Log.d("strUserTeamNumber", strUserTeamNumber);
                    strName = (itemList.get(i)).getName();
                    Log.d("strName", strName);

                    // Chip text is team code, hyphen, team number, dot, name: code "A", number "3"
                    // and name "Ann" give "A-3.Ann".
                    String strMyUnit = strUserTeamCode + "-" + strUserTeamNumber + "." + strName;
                    myTeamCloud.addChip(strMyUnit);
                }
            } catch (Exception ex) {
            }

            // Unregistering before starting the task means further broadcasts cannot start a
            // second money request while this one runs.
            if (strEventStatus.equals("1")) {
                unregisterReceiver(userRegiReceiver);
                new insertMoneyInfoTask().execute();
            }
        }
    };
}
