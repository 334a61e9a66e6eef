/*
 * Lets the user enter a secret code, posts it as a form field to a server endpoint from a
 * background AsyncTask, parses the XML reply and sends the user to another screen based on the
 * role and game state it returns. onCreate sets up the shared image loader and background, stops
 * four background network services if they are running, and keeps the submit button hidden until
 * camera permission is granted. The button handler copies the typed text into strPassword before
 * starting the task. The task stores its parsed reply in doc, and onPostExecute fills the rlt*
 * fields and hands them to CheckLoginResult. That method saves values to the "pref"
 * SharedPreferences file, then starts the next activity and finishes this one.
 */
package com.welnoza.qrhunter.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.welnoza.qrhunter.R;
import com.welnoza.qrhunter.service.EventStatusNetworkService;
import com.welnoza.qrhunter.service.IsRunningEventStatusService;
import com.welnoza.qrhunter.service.IsRunningRegiStatusService;
import com.welnoza.qrhunter.service.IsRunningUserNewsService;
import com.welnoza.qrhunter.service.IsRunningUserRegiService;
import com.welnoza.qrhunter.service.RegiStatusNetworkService;
import com.welnoza.qrhunter.service.UserNewsNetworkService;
import com.welnoza.qrhunter.service.UserRegiNetworkService;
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

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class CertificationActivity extends AppCompatActivity {

    private static final String TAG = "CertificationActivity";

    DisplayImageOptions options;
    ImageLoaderConfiguration config;
    ImageLoader ilLayout;
    /**
     * Holds the most recently parsed reply; written on the task's background thread and set back
     * to null when the request or the parse fails.
     */
    Document doc = null;

    EditText editTextSecret;
    Button btnSecret;

    /**
     * Set by btnSecret just before the task starts; read on the background thread as the request
     * body and again in CheckLoginResult when saved as ADMIN_PW.
     */
    String strPassword = "";

    /**
     * The rlt* fields hold the text of the last WELNOZA element's children, or "failed" when a
     * child element has no text; if a reply has no WELNOZA element they keep the values from an
     * earlier reply.
     */
    String rltSecret = "";
    String rltIsPlaying = "";
    String rltLat = "";
    String rltLng = "";
    String rltWho = "";

    URL urlSecretCode;
    URL urlGenUserId;

    RelativeLayout container;

    String strAndroidID;

    IsRunningEventStatusService isRunningServiceCheck;
    IsRunningUserNewsService isRunningUserNewsService;
    IsRunningRegiStatusService isRunningRegiStatusService;
    IsRunningUserRegiService isRunningUserRegiService;

    /**
     * Request code that onRequestPermissionsResult matches to recognise the camera permission
     * answer.
     */
    private static final int MY_PERMISSIONS_CAMERA = 3;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.certification_activity);

        container = (RelativeLayout) findViewById(R.id.container);

        // The loading, empty-URI and failure placeholders all use one drawable; a
        // RoundedBitmapDisplayer with radius 0 leaves the corners square.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_launcher_background)
                .showImageForEmptyUri(R.drawable.ic_launcher_background)
                .showImageOnFail(R.drawable.ic_launcher_background)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(0))
                .build();

        // The disk cache is 50 * 1024 * 1024 = 52,428,800 bytes with MD5-hashed file names, and
        // LIFO order serves the newest request first.
        config = new ImageLoaderConfiguration.Builder(this)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .diskCacheSize(50 * 1024 * 1024) // 50 Mb
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .writeDebugLogs()
                .build();

        // init must run before loadImage, because every ImageLoader.getInstance() call shares this
        // configuration.
        ImageLoader.getInstance().init(config);
        // Loads asynchronously, so the layout can appear before the listener sets the background
        // bitmap.
        ImageLoader.getInstance().loadImage("drawable://" + R.drawable.ic_background, new SimpleImageLoadingListener() {
            @SuppressLint("NewApi")
            @Override
            public void onLoadingComplete(String imageUri, View view,
                                          Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);
                container.setBackgroundDrawable(new BitmapDrawable(loadedImage));
            }
        });


        editTextSecret = (EditText) findViewById(R.id.editTextSecret);
        btnSecret = (Button) findViewById(R.id.btnSecret);

        // Stays hidden until camera permission is known to be granted: it is shown in the else
        // branch below or in onRequestPermissionsResult.
        btnSecret.setVisibility(View.INVISIBLE);
        SetURL();

        // The checkers must exist before ServiceKill runs, because it queries each of them.
        isRunningServiceCheck = new IsRunningEventStatusService(this);
        isRunningUserNewsService = new IsRunningUserNewsService(this);
        isRunningRegiStatusService = new IsRunningRegiStatusService(this);
        isRunningUserRegiService = new IsRunningUserRegiService(this);
        ServiceKill();

        // When permission is missing, the system dialog opens and the answer arrives in
        // onRequestPermissionsResult with MY_PERMISSIONS_CAMERA.
        if (ContextCompat.checkSelfPermission(CertificationActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(CertificationActivity.this,
                    new String[]{Manifest.permission.CAMERA},
                    MY_PERMISSIONS_CAMERA);
            Log.d("******strEventStatus", "1111111111111");

        } else {
            Log.d("******strEventStatus", "22222222222");
            btnSecret.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Returns "fail" when the key has never been stored.
     */
    private String GetShared(String str_key) {
        SharedPreferences appPrefs = getSharedPreferences("pref", Activity.MODE_PRIVATE);
        String out = appPrefs.getString(str_key, "fail");
        return out;
    }

    /**
     * Each running check guards a call through that service's static mService. Any exception is
     * caught and ignored, so a failure here does not stop onCreate.
     */
    private void ServiceKill() {
        try {
            if (isRunningServiceCheck.isRunningService()) {
                EventStatusNetworkService.mService.ServiceKill();
            }
            if (isRunningUserNewsService.isRunningService()) {
                UserNewsNetworkService.mService.ServiceKill();
            }
            if (isRunningRegiStatusService.isRunningService()) {
                RegiStatusNetworkService.mService.ServiceKill();
            }
            if (isRunningUserRegiService.isRunningService()) {
                UserRegiNetworkService.mService.ServiceKill();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Has the public (View) signature that a layout onClick attribute needs; each tap starts a new
     * task with the text as it is at that moment.
     */
    public void btnSecret(View v) {

        strPassword = editTextSecret.getText().toString();
        new getSecretCheckTask().execute();

    }

    /**
     * If either URL is malformed, its field stays null and the later openConnection call fails
     * inside the task's catch.
     */
    private void SetURL() {

        try {
            urlSecretCode = new URL("http://www.game-server.example/qrhunter/php/qrh_certification.php");
            urlGenUserId = new URL("http://www.game-server.example/qrhunter/php/qrh_user_get_id.php");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs the login request off the main thread and returns the parsed XML document, or null on
     * any failure.
     */
    private class getSecretCheckTask extends AsyncTask<Void, Void, Document> {

        @Override
        protected Document doInBackground(Void... params) {

            // Returns null at once if the task was cancelled before it started, which skips the
            // request.
            if (isCancelled()) {
                return null;
            }

            try {

                //폼파라미터 구성

                StringBuffer parameters = new StringBuffer();
                // The body is PASSWORD=<value> in UTF-8 form encoding; for example "a b&c" is sent
                // as "a+b%26c".
                parameters.append("PASSWORD").append("=").append(URLEncoder.encode(strPassword, "UTF-8"));

                // setDoOutput(true) lets a request body be written; the method is set to POST and
                // the form content type matches the body built above.
                HttpURLConnection postConnection = (HttpURLConnection) urlSecretCode.openConnection();
                postConnection.setDefaultUseCaches(false);
                postConnection.setDoInput(true);
                postConnection.setDoOutput(true);
                postConnection.setDefaultUseCaches(false);
                postConnection.setRequestMethod("POST");
                postConnection.setRequestProperty("content-type", "application/x-www-form-urlencoded");

                OutputStreamWriter wr = new OutputStreamWriter(postConnection.getOutputStream(), "UTF-8");
                PrintWriter writer = new PrintWriter(wr);
                writer.write(parameters.toString());
                writer.flush();

                // getInputStream sends the request and waits for the response; an error status
                // throws an IOException, which the catch below handles.
                InputStreamReader tmp = new InputStreamReader(postConnection.getInputStream(), "UTF-8");

                DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                InputSource is = new InputSource(tmp);
                // Parses the whole response body as one XML document.
                doc = builder.parse(is);
                postConnection.disconnect();

            } catch (Exception e) {
                Log.e("log_tag ******", "Error in http connection SearchBook " + e.toString());
                // Any network, status or parse error leads to null, which onPostExecute reports
                // with a toast.
                doc = null;

            }

            return doc;

        }

        @Override
        protected void onCancelled() {
        }

        @SuppressWarnings("null")
        @Override
        protected void onPostExecute(Document result) {

            // A null result means the request failed, so a network-error toast is shown and no
            // routing happens.
            if (result == null) {
                Toast.makeText(CertificationActivity.this, R.string.txtRegiToastNetStrange, Toast.LENGTH_LONG).show();
                return;
            }
            // Visits every WELNOZA element; each pass overwrites the rlt* fields, so the last
            // element's values win.
            NodeList nodeList = result.getElementsByTagName("WELNOZA");
            Log.d("onPostExecute", "111111111");
            for (int i = 0; i < nodeList.getLength(); i++) {
                Log.d("onPostExecute", "2222222222");
                Node node = nodeList.item(i);

                Element fstElmnt = (Element) node;

                // Takes the first SECRET_CODE descendant and the value of its first child node; an
                // empty element has no child, so "failed" is stored.
                NodeList nameList = fstElmnt.getElementsByTagName("SECRET_CODE");
                Element nameElement = (Element) nameList.item(0);
                nameList = nameElement.getChildNodes();
                if (nameList.item(0) != null) {
                    rltSecret = nameList.item(0).getNodeValue();
                } else {
                    rltSecret = "failed";
                }
                Log.d("rltSecret", rltSecret);

                // IS_PLAY, LAT, LNG and WHO are read the same way as SECRET_CODE, each falling
                // back to "failed" when empty.
                NodeList nameList2 = fstElmnt.getElementsByTagName("IS_PLAY");
                Element nameElement2 = (Element) nameList2.item(0);
                nameList2 = nameElement2.getChildNodes();
                if (nameList2.item(0) != null) {
                    rltIsPlaying = nameList2.item(0).getNodeValue();
                } else {
                    rltIsPlaying = "failed";
                }
                Log.d("rltIsPlaying", rltIsPlaying);

                NodeList nameList3 = fstElmnt.getElementsByTagName("LAT");
                Element nameElement3 = (Element) nameList3.item(0);
                nameList3 = nameElement3.getChildNodes();
                if (nameList3.item(0) != null) {
                    rltLat = nameList3.item(0).getNodeValue();
                } else {
                    rltLat = "failed";
                }
                Log.d("rltLat", rltLat);

                NodeList nameList4 = fstElmnt.getElementsByTagName("LNG");
                Element nameElement4 = (Element) nameList4.item(0);
                nameList4 = nameElement4.getChildNodes();
                if (nameList4.item(0) != null) {
                    rltLng = nameList4.item(0).getNodeValue();
                } else {
                    rltLng = "failed";
                }
                Log.d("rltLng", rltLng);

                NodeList nameList5 = fstElmnt.getElementsByTagName("WHO");
                Element nameElement5 = (Element) nameList5.item(0);
                nameList5 = nameElement5.getChildNodes();
                if (nameList5.item(0) != null) {
                    rltWho = nameList5.item(0).getNodeValue();
                } else {
                    rltWho = "failed";
                }
                Log.d("rltWho", rltWho);

            }

            // Also runs when the reply has no WELNOZA element, in which case earlier or initial
            // empty values are passed.
            CheckLoginResult(rltSecret, rltWho, rltIsPlaying);

        }

    }

    /**
     * Checks run in order: "failed" secret, then "FAIL_LOGIN", then role. For example, secret "X",
     * who "admin" and state "ADMIN_CREATE_GAME_NOT_START" store ADMIN_PW and SECRET_CODE and open
     * GameMonitoringActivity. Pause states, unknown states and unknown roles do nothing, so the
     * user stays on this screen.
     */
    private void CheckLoginResult(String rltSecret, String rltWho, String rltIsPlaying) {
        Log.d("CheckLoginResult", rltIsPlaying);
        if (rltSecret.equals("failed")) {
            // 시크릿코드 받아오지 못함.
            Toast.makeText(CertificationActivity.this, "관리자가 게임 생성을 하지 않았습니다. 빨리 생성하라고 쪼아주세요.", Toast.LENGTH_LONG).show();

        } else if (rltSecret.equals("FAIL_LOGIN")) {
            // 로그인 실패
            Toast.makeText(CertificationActivity.this, "로그인에 실패했습니다. 비밀코드를 다시 확인하세요.", Toast.LENGTH_LONG).show();

        } else if (rltWho.equals("admin")) {
            // 관리자 체크
            if (rltIsPlaying.equals("ADMIN_NOT_EXIST_GAME") || rltIsPlaying.equals("ADMIN_FINISH_GAME")) {
                // 아직 게임이 생성되지 않음. 게임 등록 페이지로.
                Log.d("CheckLoginResult", "누구니?_admin");
                // Saved before startActivity; commit writes synchronously, so the next screen can
                // read both keys.
                SharedPreferencesQRH("ADMIN_PW", strPassword);
                SharedPreferencesQRH("SECRET_CODE", rltSecret);
                // finish removes this screen from the back stack, so Back does not return to the
                // login.
                startActivity(new Intent(CertificationActivity.this, AdminRegistEventActivity.class));
                finish();

            } else if (rltIsPlaying.equals("ADMIN_CREATE_GAME_NOT_START")) {
                // 게임 생성 됨. 모니터링 페이지 띄워보자.
                SharedPreferencesQRH("ADMIN_PW", strPassword);
                SharedPreferencesQRH("SECRET_CODE", rltSecret);
                startActivity(new Intent(CertificationActivity.this, GameMonitoringActivity.class));
                finish();

            } else if (rltIsPlaying.equals("ADMIN_CREATE_GAME_ALREADY_START")) {
                // 게임 생성 됨. 모니터링 페이지 띄워보자.
                SharedPreferencesQRH("ADMIN_PW", strPassword);
                SharedPreferencesQRH("SECRET_CODE", rltSecret);
                startActivity(new Intent(CertificationActivity.this, GameMonitoringActivity.class));
                finish();

            } else if (rltIsPlaying.equals("ADMIN_CREATE_GAME_PAUSE")) {
                // 게임 일시중지 상태. 처리 없음.

            }

        } else if (rltWho.equals("player")) {
            // 플레이어 체크
            if (rltIsPlaying.equals("PLAYER_NOT_EXIST_GAME") || rltIsPlaying.equals("PLAYER_FINISH_GAME")) {
                // 게임 없음 안내만 띄움.
                Toast.makeText(CertificationActivity.this, "아직 게임이 생성되지 않았습니다.", Toast.LENGTH_LONG).show();

            } else if (rltIsPlaying.equals("PLAYER_EXIST_GAME_NOT_START")) {
                // 게임 생성 됨. QR 이름 등록 페이지로.
                Log.d("CheckLoginResult", "누구니?_user");
                // Players store only SECRET_CODE; the typed code is not saved as a password.
                SharedPreferencesQRH("SECRET_CODE", rltSecret);
                startActivity(new Intent(CertificationActivity.this, RegiQrNameActivity.class));
                finish();

            } else if (rltIsPlaying.equals("PLAYER_EXIST_GAME_ALREADY_START")) {
                // 게임 생성 됨. QR 이름 등록 페이지로.
                Log.d("CheckLoginResult", "누구니?_user");
                SharedPreferencesQRH("SECRET_CODE", rltSecret);
                startActivity(new Intent(CertificationActivity.this, RegiQrNameActivity.class));
                finish();

            } else if (rltIsPlaying.equals("PLAYER_EXIST_GAME_PAUSE")) {
                // 게임 일시중지 상태. 처리 없음.

            }

        } else if (rltWho.equals("sample")) {
            // 샘플 체크
            SharedPreferences myPrefs = getSharedPreferences("pref",
                    CertificationActivity.MODE_PRIVATE);
            // For the sample role every key in "pref" is cleared first; then fixed values are
            // written, with the IS_PLAY text stored as EVENT_CODE and the LAT text stored as
            // USER_UNIQUE_CODE.
            SharedPreferences.Editor pEdit = myPrefs.edit();
            // 기존에 저장됐떤 값을
            // 모두 지우고
            pEdit.clear();
            // commit runs synchronously, so the clear finishes before the CustomSharedPre writes
            // that follow.
            pEdit.commit();

            CustomSharedPre.putSharedPreference(this, "SECRET_CODE", rltSecret);
            CustomSharedPre.putSharedPreference(this, "EVENT_CODE", rltIsPlaying);
            CustomSharedPre.putSharedPreference(this, "USER_UNIQUE_CODE", rltLat);
            CustomSharedPre.putSharedPreference(this, "USER_NAME", "보물찾기");
            CustomSharedPre.putSharedPreference(this, "USER_QR_CODE", "xam");
            CustomSharedPre.putSharedPreference(this, "USER_TEAM_CODE", "1");
            CustomSharedPre.putSharedPreference(this, "USER_TEAM_NUMBER", "1");

            SampleNext();

        }
    }

    /**
     * Writes one string key to "pref" with a synchronous commit; the boolean that commit returns
     * is not checked.
     */
    private void SharedPreferencesQRH(String key, String str_value) {
        SharedPreferences myPrefs = getSharedPreferences("pref",
                CertificationActivity.MODE_PRIVATE);
        SharedPreferences.Editor pEdit = myPrefs.edit();
        pEdit.putString(key, str_value);
        pEdit.commit();

    }

    /**
     * Opens GameActivity and closes this screen, the same way the admin and player branches do.
     */
    private void SampleNext() {
        startActivity(new Intent(CertificationActivity.this, GameActivity.class));
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only MY_PERMISSIONS_CAMERA is handled; other request codes fall through without effect.
        switch (requestCode) {
            case MY_PERMISSIONS_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("******strEventStatus", "444444444444");
                    btnSecret.setVisibility(View.VISIBLE);

                } else {
                    // On denial or cancellation the submit button stays hidden, so no code can be
                    // sent from this screen.
                    Log.d("******strEventStatus", "55555555555");
                }
            }
        }
    }

}
