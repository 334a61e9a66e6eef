/*
 * Runs a registration screen where a player types a name and scans a QR code, then registers that
 * pair with a server. Once camera permission is granted, it builds the endpoint URLs, fetches a
 * device unique code if none is stored, and asks the server whether a stored registration already
 * exists, moving on to a later screen if it does. Each server exchange is an AsyncTask: it posts a
 * form-encoded body, parses the XML reply into the shared doc field, and then reads a status text
 * on the UI thread. Steps pass values to each other through CustomSharedPre keys such as
 * USER_NAME, USER_QR_CODE, USER_UNIQUE_CODE and USER_TEAM_NUMBER, not through method arguments.
 * SetURL must run before any task starts, because every task opens its connection from a URL field
 * that SetURL fills.
 */
package com.welnoza.qrhunter.activity;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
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
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.client.android.integration.IntentIntegrator;
import com.google.zxing.client.android.integration.IntentResult;
import com.welnoza.qrhunter.R;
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

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class RegiQrNameActivity extends AppCompatActivity {
    private static final String TAG = "UserRegistActivity";

    TextView txtMyName, txtMyNumber,txtResultQR;
    EditText editUserName;
    Button btnNext;

    /**
     * Each of these stays null until SetURL runs; the matching task opens its connection from it.
     */
    URL urlGenUserId;
    URL urlInsertMoneyInfo;
    URL urlUploadUserInfo;
    URL urlDeleteUserInfo;
    URL urlAlreadyUserCheck;
    /**
     * Every task's doInBackground writes this field and returns it; the onPostExecute parameter of
     * the same name hides it there.
     */
    Document doc = null;

    /**
     * strAndroidID holds the unique code from the server, and the strResult fields and
     * strAlreadyCheck hold the status text of the latest reply; each is set to "failed" when its
     * element has no text.
     */
    String strUserQrCode, strUserName, strAndroidID,
            strResultCode, strResultDel, strResultName, strAlreadyCheck;

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_CAMERA = 3;

    ImageLoaderConfiguration config;
    ImageLoader ilLayout;
    RelativeLayout container;
    DisplayImageOptions options;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.regi_qr_name_activity);

        txtMyName = findViewById(R.id.txtMyName);
        txtMyNumber = findViewById(R.id.txtMyNumber);
        txtResultQR = findViewById(R.id.txtResultQR);
        editUserName = findViewById(R.id.editUserName);
        btnNext = findViewById(R.id.btnNext);
        // Next stays hidden until an upload reply carries status "1", and a successful delete
        // hides it again.
        btnNext.setVisibility(View.INVISIBLE);
        container = findViewById(R.id.container);

        // Loading, empty-URI and failure states all show the same placeholder drawable; images are
        // cached in memory and on disk, and a rounding radius of 0 leaves corners square.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_launcher_background)
                .showImageForEmptyUri(R.drawable.ic_launcher_background)
                .showImageOnFail(R.drawable.ic_launcher_background)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(0))
                .build();
        // Loader threads run two steps below normal priority, only one size of each image is kept
        // in memory, disk cache files are named by MD5 hash, the disk cache is capped at 50 * 1024
        // * 1024 = 52,428,800 bytes, and LIFO serves the newest request first.
        config = new ImageLoaderConfiguration.Builder(this)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .diskCacheSize(50 * 1024 * 1024)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .writeDebugLogs()
                .build();
        // The ImageLoader singleton must be initialised before loadImage on the next line, or the
        // loader refuses to work.
        ImageLoader.getInstance().init(config);
        ImageLoader.getInstance().loadImage("drawable://2130837596", new SimpleImageLoadingListener() {

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);
                // The decoded bitmap becomes the background of the root container once loading
                // finishes.
                container.setBackgroundDrawable(new BitmapDrawable(loadedImage));
            }
        });


        /*******************************************
         * 카메라 권한 설정
         ******************************************/
        if (ContextCompat.checkSelfPermission(RegiQrNameActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Without permission, all setup waits for onRequestPermissionsResult, which repeats
            // the three calls of the granted branch.
            ActivityCompat.requestPermissions(RegiQrNameActivity.this, new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_CAMERA);
            Log.d("******strEventStatus", "1111111111111");
        } else {
            Log.d("******strEventStatus", "22222222222");
            // SetURL comes first because setInit and checkRecovery can both start tasks that open
            // connections from the URL fields.
            SetURL();
            setInit();
            checkRecovery();

        }

    }

    /**
     * Starts the server check only when some registration data is stored locally, so a first
     * launch stays on this screen.
     */
    private void checkRecovery() {
        // The code treats the text "fail" as the value of a key that was never stored.
        String strUserQRCode = CustomSharedPre.GetShared(RegiQrNameActivity.this, "USER_QR_CODE");
        String strUserName = CustomSharedPre.GetShared(RegiQrNameActivity.this, "USER_NAME");
        // Nothing happens only when both keys read "fail"; if either one is stored,
        // alreadyUserCheckTask runs.
        if (strUserQRCode.equals("fail") &&
                strUserName.equals("fail")) {
        } else {

            new alreadyUserCheckTask().execute();


        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_CAMERA: {
                // An empty grantResults array means the request was interrupted, and that is
                // handled like a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("******strEventStatus", "444444444444");
                    SetURL();
                    setInit();
                    checkRecovery();

                } else {
                    Log.d("******strEventStatus", "55555555555");
                    // On denial only the URLs are set, so no unique code is fetched and no
                    // recovery check runs; the screen's buttons still work.
                    SetURL();
                }
                return;
            }
        }
    }

    /**
     * A MalformedURLException is only logged, so any URL built after the failing one stays null.
     */
    private void SetURL() {
        try {
            urlUploadUserInfo = new URL("http://www.qrgame.example/qrhunter/php/qrh_user_regist_qr_name.php");
            urlGenUserId = new URL("http://www.qrgame.example/qrhunter/php/qrh_user_get_id.php");
            urlInsertMoneyInfo = new URL("http://www.qrgame.example/qrhunter/php/qrh_user_regist_money.php");
            urlDeleteUserInfo = new URL("http://www.qrgame.example/qrhunter/php/qrh_user_regist_delete_me.php");
            urlAlreadyUserCheck = new URL("http://www.qrgame.example/qrhunter/php/qrh_user_regist_check_already.php");

        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    private void setInit() {
        /******************************************
         *디비에 유저 인포 생성되는것 셋팅
         * ****************************************/
        String strUniqueCode = CustomSharedPre.GetShared(RegiQrNameActivity.this, "USER_UNIQUE_CODE");
        Log.d("setInit", strUniqueCode);
        // A unique code is fetched only when none is stored (empty or "fail"); otherwise the
        // stored one is reused, so the device keeps one code across launches.
        if (strUniqueCode.equals("") || strUniqueCode.equals("fail")) {
            new getUserIdTask().execute();
        }
    }

    /*******************************************
     * 유니크 코드 가져오기
     ******************************************/
    private class getUserIdTask extends AsyncTask<Void, Void, Document> {
        /**
         * Posts an empty body to the id endpoint and returns the parsed XML reply, or null on any
         * failure.
         */
        @Override
        protected Document doInBackground(Void... voids) {
            // A task cancelled before it starts skips the request, and onCancelled runs in place
            // of onPostExecute.
            if (isCancelled()) {
                return null;
            }

            try {
                // Nothing is appended, so the POST body is empty.
                StringBuffer buffer = new StringBuffer();

                HttpURLConnection connection = (HttpURLConnection) urlGenUserId.openConnection();

                connection.setDefaultUseCaches(false);
                connection.setDoInput(true);
                // setDoOutput(true) is needed before getOutputStream and makes the request a POST
                // with a body.
                connection.setDoOutput(true);
                connection.setDefaultUseCaches(false);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("content-type", "application/x-www-form-urlencoded");

                OutputStreamWriter outStream = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
                PrintWriter writer = new PrintWriter(outStream);
                writer.write(buffer.toString());
                // flush pushes the buffered body onto the connection before the reply is read.
                writer.flush();

                // getInputStream sends the request and waits for the reply; an HTTP error status
                // throws here and ends in the catch below.
                InputStreamReader tmp = new InputStreamReader(connection.getInputStream(), "UTF-8");
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder builder = factory.newDocumentBuilder();
                doc = builder.parse(new InputSource(tmp));
                connection.disconnect();

            } catch (Exception e) {
                // Any failure, from a network error or HTTP status to malformed XML, becomes a
                // null result that onPostExecute ignores.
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
            // Reads the first USER_UNIQUE_CODE under each record element, so with several records
            // the last one wins; a reply whose code element holds "abc" leaves strAndroidID as
            // "abc".
            NodeList nodelist = doc.getElementsByTagName("WELNOZA");
            int length = nodelist.getLength();
            for (int i = 0; i < length; i++) {
                Element element = (Element) nodelist.item(i);
                NodeList nodelistSecretCode = element.getElementsByTagName("USER_UNIQUE_CODE");
                Element elementSecretCode = (Element) nodelistSecretCode.item(0);
                NodeList childSecretCode = elementSecretCode.getChildNodes();

                // An empty element has no child text node, so the code is marked "failed".
                if (childSecretCode.item(0) != null){
                    strAndroidID = childSecretCode.item(0).getNodeValue();

                }else {
                    strAndroidID = "failed";
                }
                Log.d("strAndroidID", strAndroidID);

            }
            // A "failed" code starts a new task, so the fetch repeats until the server returns a
            // non-empty code.
            if (strAndroidID.equals("failed")){

                new getUserIdTask().execute();
            }else {
                // Stored so the upload, delete and check request bodies can send it as
                // USER_UNIQUE_CODE.
                CustomSharedPre.putSharedPreference(RegiQrNameActivity.this, "USER_UNIQUE_CODE", strAndroidID);
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /*******************************************
     * QR코드 스캔 버튼
     ******************************************/
    public void btnQrScan(View view){
        // Opens the scanner; its result comes back through onActivityResult.
        IntentIntegrator.initiateScan(this);
    }

    /*******************************************
     * 유저 이름 설정하는 버튼
     ******************************************/
    public void btnUserName(View view){
        // Saves a non-empty name locally and does not contact the server; registration happens
        // only after a scan, in checkRegi.
        strUserName = editUserName.getText().toString();
        if(strUserName != null){

            if (!strUserName.equals("")) {
                CustomSharedPre.putSharedPreference(this, "USER_NAME", strUserName);
                Toast.makeText(this, R.string.txtRegiToastSetName, Toast.LENGTH_LONG).show();
            }else {
                Toast.makeText(this, R.string.txtRegiToastAgainName, Toast.LENGTH_LONG).show();
            }
        }else {
            Toast.makeText(this, R.string.txtRegiToastAgainName, Toast.LENGTH_LONG).show();
        }
    }

    /*******************************************
     * 초기화 버튼
     ******************************************/
    public void btnInit(View view){
        // Asks the server to delete this registration; local keys are cleared only if the server
        // confirms.
        new deleteUserInfoTask().execute();
    }

    public void btnNext(View view){

        // finish removes this screen from the back stack once the user moves on to the sticker
        // screen.
        Intent intent = new Intent(getApplicationContext(), RegiStickerActivity.class);
        startActivity(intent);
        finish();

    }
    /*******************************************
     * 아직 등록이 안되었는지 확인 하는
     ******************************************/
    public void checkRegi(String strQrCode, String strName) {

        // Checks the name first, then the QR code, showing a different message for each;
        // registration goes ahead only when both are non-empty and no QR code is stored yet.
        if (strName != null) {
            if(!strName.equals("")){
                if (strQrCode != null){
                    if(!strQrCode.equals("")){
                        //참가자 등록


                        if (CustomSharedPre.GetShared(RegiQrNameActivity.this, "USER_QR_CODE").equals("fail")) {

                            // All three keys must be stored before the upload starts, because
                            // uploadUserInfoTask builds its body from preferences rather than from
                            // parameters.
                            CustomSharedPre.putSharedPreference(this, "USER_NAME", strName);
                            CustomSharedPre.putSharedPreference(this, "USER_QR_CODE", strQrCode);
                            // The team code is whatever Constants.QR_USER_HASH_MAP holds for the
                            // scanned text.
                            CustomSharedPre.putSharedPreference(this, "USER_TEAM_CODE", Constants.QR_USER_HASH_MAP.get(strQrCode));

                            new uploadUserInfoTask().execute();
                        } else {
                            Log.d("*********", "checkRegi");
                            Toast.makeText(this, R.string.txtRegiToastAgainInit, Toast.LENGTH_LONG).show();
                        }

                    }else {
                        Toast.makeText(this, R.string.txtRegiToastAgainQR, Toast.LENGTH_LONG).show();
                        //QR코드 다시 스캔해 주세요
                    }
                }else{
                    Toast.makeText(this, "QR코드를 다시 스캔해주세요.", Toast.LENGTH_LONG).show();

                }
            }else{
                Toast.makeText(this, R.string.txtRegiToastAgainName, Toast.LENGTH_LONG).show();
                //이름 다시 입력해 주세요
            }

        }else {
            Toast.makeText(this, R.string.txtRegiToastAgainName, Toast.LENGTH_LONG).show();
            //이름 다시 입력해 주세요
        }

    }

    /*******************************************
     * 유저 정보 등록
     ******************************************/
    private class uploadUserInfoTask extends AsyncTask<Void, Void, Document> {
        /**
         * Posts the stored registration to the upload endpoint and returns the parsed reply, or
         * null on failure.
         */
        @Override
        protected Document doInBackground(Void... voids) {


            if (isCancelled()) {
                return null;
            }
            try {
                StringBuffer buffer = new StringBuffer();
                // The body reads
                // SECRET_CODE=...&USER_NAME=...&USER_QR_CODE=...&USER_UNIQUE_CODE=...; only the
                // name and QR code go through URLEncoder in UTF-8, so a name "a b" is sent as
                // "a+b".
                buffer.append("SECRET_CODE").append("=").append(CustomSharedPre.GetShared(RegiQrNameActivity.this, "SECRET_CODE"))
                        .append("&")
                        .append("USER_NAME").append("=").append(URLEncoder.encode(CustomSharedPre.GetShared(RegiQrNameActivity.this, "USER_NAME"), "UTF-8"))
                        .append("&")
                        .append("USER_QR_CODE").append("=").append(URLEncoder.encode(CustomSharedPre.GetShared(RegiQrNameActivity.this, "USER_QR_CODE"), "UTF-8"))
                        .append("&")
                        .append("USER_UNIQUE_CODE").append("=").append(CustomSharedPre.GetShared(RegiQrNameActivity.this, "USER_UNIQUE_CODE"));


                HttpURLConnection connection = (HttpURLConnection) urlUploadUserInfo.openConnection();
                connection.setDefaultUseCaches(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setDefaultUseCaches(false);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("content-type", "application/x-www-form-urlencoded");


                OutputStreamWriter outStream = new OutputStreamWriter(
                        connection.getOutputStream(), "UTF-8");
                PrintWriter writer = new PrintWriter(outStream);
                writer.write(buffer.toString());
                writer.flush();

                // Opening the input stream sends the body and blocks until the server replies.
                InputStreamReader tmp = new InputStreamReader(
                        connection.getInputStream(), "UTF-8");
                DocumentBuilderFactory factory = DocumentBuilderFactory
                        .newInstance();
                DocumentBuilder builder = factory.newDocumentBuilder();
                doc = builder.parse(new InputSource(tmp));
                connection.disconnect();

            } catch (Exception e) {
                Log.e("log_tag ******",
                        "Error in http connection SearchBook " + e.toString());
                doc = null;
            }
            return doc;
        }
        @Override
        protected void onPostExecute(Document doc) {
            // No reply at all gets the same message as an unknown status.
            if (doc == null) {
                Toast.makeText(RegiQrNameActivity.this, R.string.txtRegiToastInit, Toast.LENGTH_LONG).show();
                return;
            }
            NodeList nodelist = doc.getElementsByTagName("WELNOZA");
            int length = nodelist.getLength();

            // For each record, takes the text of UPDATE as the status and NAME as the team number;
            // an empty element gives "failed", and the last record wins.
            for (int i = 0; i < length; i++) {
                Element element = (Element) nodelist.item(i);

                NodeList nodelistDevId = element.getElementsByTagName("UPDATE");
                Element elementDevId = (Element) nodelistDevId.item(0);
                NodeList childDevId = elementDevId.getChildNodes();

                if(childDevId.item(0)!= null){
                    strResultCode = childDevId.item(0).getNodeValue();
                }else {
                    strResultCode = "failed";
                }

                NodeList nodelistName = element.getElementsByTagName("NAME");
                Element elementName = (Element) nodelistName.item(0);
                NodeList childName = elementName.getChildNodes();
                if(childName.item(0)!= null){
                    strResultName = childName.item(0).getNodeValue();
                }else {
                    strResultName = "failed";
                }

                Log.d("strResultName", strResultName);
            }

            // Status "1" is success: team code "A" and NAME "7" show as "A-7" in both labels, NAME
            // is stored as USER_TEAM_NUMBER, and Next becomes visible.
            if (strResultCode.equals("1")) {

                Toast.makeText(RegiQrNameActivity.this, R.string.txtRegiToastComplete, Toast.LENGTH_LONG).show();
                txtMyName.setText(CustomSharedPre.GetShared(RegiQrNameActivity.this,"USER_NAME"));
                txtMyNumber.setText(Constants.QR_USER_HASH_MAP.get(CustomSharedPre.GetShared(RegiQrNameActivity.this,"USER_QR_CODE"))+"-"+strResultName);
               txtResultQR.setText(Constants.QR_USER_HASH_MAP.get(CustomSharedPre.GetShared(RegiQrNameActivity.this,"USER_QR_CODE"))+"-"+strResultName);
                CustomSharedPre.putSharedPreference(RegiQrNameActivity.this, "USER_TEAM_NUMBER", strResultName);

                btnNext.setVisibility(View.VISIBLE);

            } else if (strResultCode.equals("2")) {
                // Status "2" shows the message followed by NAME, then removes the QR, team code
                // and team number keys and clears the QR label; the stored name is kept.
                Toast.makeText(RegiQrNameActivity.this, getString(R.string.txtRegiToastHeld) + strResultName, Toast.LENGTH_LONG).show();
                CustomSharedPre.removePreferences(RegiQrNameActivity.this, "USER_QR_CODE");
                CustomSharedPre.removePreferences(RegiQrNameActivity.this, "USER_TEAM_CODE");
                CustomSharedPre.removePreferences(RegiQrNameActivity.this, "USER_TEAM_NUMBER");
                txtResultQR.setText("");
            } else if(strResultCode.equals("3")){
                // Statuses "3" and "4" only show a message; the stored QR code stays, so checkRegi
                // turns down new scans until the reset button clears it.
                Toast.makeText(RegiQrNameActivity.this, R.string.txtRegiToastRegi, Toast.LENGTH_LONG).show();

            } else if(strResultCode.equals("4")){
                Toast.makeText(RegiQrNameActivity.this, R.string.txtRegiToastUsed, Toast.LENGTH_LONG).show();

            }else {
                // Any other text, "failed" included, gets the generic message.
                Log.d("*********", "upload");
                Toast.makeText(RegiQrNameActivity.this, R.string.txtRegiToastInit, Toast.LENGTH_LONG).show();
            }

        }

        @Override
        protected void onCancelled() {
        }
    }
    /*******************************************
     * 유저 정보 초기화
     ******************************************/
    private class deleteUserInfoTask extends AsyncTask<Void, Void, Document> {
        /**
         * Posts the same four fields to the delete endpoint and returns the parsed reply, or null
         * on failure.
         */
        @Override
        protected Document doInBackground(Void... voids) {

            if (isCancelled()) {
                return null;
            }
            try {
                StringBuffer buffer = new StringBuffer();
                // The body matches the upload body, so the server can find the registration by the
                // same name, QR code and unique code.
                buffer.append("SECRET_CODE").append("=").append(CustomSharedPre.GetShared(RegiQrNameActivity.this, "SECRET_CODE"))
                        .append("&")
                        .append("USER_NAME").append("=").append(URLEncoder.encode(CustomSharedPre.GetShared(RegiQrNameActivity.this, "USER_NAME"), "UTF-8"))
                        .append("&")
                        .append("USER_QR_CODE").append("=").append(URLEncoder.encode(CustomSharedPre.GetShared(RegiQrNameActivity.this, "USER_QR_CODE"), "UTF-8"))
                        .append("&")
                        .append("USER_UNIQUE_CODE").append("=").append(CustomSharedPre.GetShared(RegiQrNameActivity.this, "USER_UNIQUE_CODE"));
                HttpURLConnection connection = (HttpURLConnection) urlDeleteUserInfo.openConnection();

                connection.setDefaultUseCaches(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setDefaultUseCaches(false);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("content-type", "application/x-www-form-urlencoded");

                OutputStreamWriter outStream = new OutputStreamWriter(
                        connection.getOutputStream(), "UTF-8");
                PrintWriter writer = new PrintWriter(outStream);
                writer.write(buffer.toString());
                writer.flush();

                InputStreamReader tmp = new InputStreamReader(
                        connection.getInputStream(), "UTF-8");
                DocumentBuilderFactory factory = DocumentBuilderFactory
                        .newInstance();
                DocumentBuilder builder = factory.newDocumentBuilder();
                doc = builder.parse(new InputSource(tmp));
                connection.disconnect();

            } catch (Exception e) {
                Log.e("log_tag ******",
                        "Error in http connection SearchBook " + e.toString());
                doc = null;
            }
            return doc;
        }

        @Override
        protected void onPostExecute(Document doc) {
            // With no reply, local data is left as it was.
            if (doc == null) {
                Toast.makeText(RegiQrNameActivity.this, R.string.txtRegiToastDelFail, Toast.LENGTH_LONG).show();
                return;
            }
            NodeList nodelist = doc.getElementsByTagName("WELNOZA");
            int length = nodelist.getLength();

            for (int i = 0; i < length; i++) {
                Element element = (Element) nodelist.item(i);

                // The status comes from UPDATE; with several records the last one wins.
                NodeList nodelistDevId = element.getElementsByTagName("UPDATE");
                Element elementDevId = (Element) nodelistDevId.item(0);
                NodeList childDevId = elementDevId.getChildNodes();

                if(childDevId.item(0)!= null){
                    strResultDel = childDevId.item(0).getNodeValue();
                }else {
                    strResultDel = "failed";
                }
                Log.d("strResultDel", strResultDel);
            }

            // Only this exact text counts as success; any other reply leaves all stored keys in
            // place.
            if (strResultDel.equals("SUCCESS_DELETE_USER_INFO")) {
                Toast.makeText(RegiQrNameActivity.this, R.string.txtRegiToastDelSuc, Toast.LENGTH_LONG).show();
                btnNext.setVisibility(View.INVISIBLE);
                // USER_UNIQUE_CODE and SECRET_CODE are not removed, so the device keeps its unique
                // code for the next registration.
                CustomSharedPre.removePreferences(RegiQrNameActivity.this, "USER_QR_CODE");
                CustomSharedPre.removePreferences(RegiQrNameActivity.this, "USER_NAME");
                CustomSharedPre.removePreferences(RegiQrNameActivity.this, "USER_TEAM_CODE");
                CustomSharedPre.removePreferences(RegiQrNameActivity.this, "USER_TEAM_NUMBER");
                txtMyName.setText("");
                txtMyNumber.setText("");
                txtResultQR.setText("");
                // The name field is emptied as well, so the next scan needs a freshly typed name.
                editUserName.getText().clear();

            } else {
                Toast.makeText(RegiQrNameActivity.this, R.string.txtRegiToastDelFail, Toast.LENGTH_LONG).show();
            }
        }
        @Override
        protected void onCancelled() {
        }
    }


    /*******************************************
     * 이미 사용된 찹가자인지 갖고 오는
     ******************************************/
    private class alreadyUserCheckTask extends AsyncTask<Void, Void, Document> {
        /**
         * Sends the stored registration to the check endpoint and returns the parsed reply, or
         * null on failure.
         */
        @Override
        protected Document doInBackground(Void... voids) {

            if (isCancelled()) {
                return null;
            }
            try {
                StringBuffer buffer = new StringBuffer();
                // The body is the same as for upload and delete; any key never stored is sent with
                // whatever GetShared returns for it.
                buffer.append("SECRET_CODE").append("=").append(CustomSharedPre.GetShared(RegiQrNameActivity.this, "SECRET_CODE"))
                        .append("&")
                        .append("USER_NAME").append("=").append(URLEncoder.encode(CustomSharedPre.GetShared(RegiQrNameActivity.this, "USER_NAME"), "UTF-8"))
                        .append("&")
                        .append("USER_QR_CODE").append("=").append(URLEncoder.encode(CustomSharedPre.GetShared(RegiQrNameActivity.this, "USER_QR_CODE"), "UTF-8"))
                        .append("&")
                        .append("USER_UNIQUE_CODE").append("=").append(CustomSharedPre.GetShared(RegiQrNameActivity.this, "USER_UNIQUE_CODE"));
                HttpURLConnection connection = (HttpURLConnection) urlAlreadyUserCheck.openConnection();

                connection.setDefaultUseCaches(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setDefaultUseCaches(false);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("content-type", "application/x-www-form-urlencoded");

                OutputStreamWriter outStream = new OutputStreamWriter(
                        connection.getOutputStream(), "UTF-8");
                PrintWriter writer = new PrintWriter(outStream);
                writer.write(buffer.toString());
                writer.flush();

                InputStreamReader tmp = new InputStreamReader(
                        connection.getInputStream(), "UTF-8");
                DocumentBuilderFactory factory = DocumentBuilderFactory
                        .newInstance();
                DocumentBuilder builder = factory.newDocumentBuilder();
                doc = builder.parse(new InputSource(tmp));
                connection.disconnect();

            } catch (Exception e) {
                Log.e("log_tag ******",
                        "Error in http connection SearchBook " + e.toString());
                doc = null;
            }
            return doc;
        }

        @Override
        protected void onPostExecute(Document doc) {
            // A missing reply only shows a message, and the user stays on this screen.
            if (doc == null) {
                Toast.makeText(RegiQrNameActivity.this, R.string.txtRegiToastNetStrange, Toast.LENGTH_LONG).show();
                return;
            }
            NodeList nodelist = doc.getElementsByTagName("WELNOZA");
            int length = nodelist.getLength();

            for (int i = 0; i < length; i++) {
                Element element = (Element) nodelist.item(i);

                NodeList nodelistDevId = element.getElementsByTagName("UPDATE");
                Element elementDevId = (Element) nodelistDevId.item(0);
                NodeList childDevId = elementDevId.getChildNodes();

                if(childDevId.item(0)!= null){
                    strAlreadyCheck = childDevId.item(0).getNodeValue();
                }else {
                    strAlreadyCheck = "failed";
                }
                Log.d("strAlreadyCheck", strAlreadyCheck);
            }

            // Status "1" means the server already knows this user: with ISREGISTICKER equal to "1"
            // the ready screen opens, and otherwise the sticker screen, and this screen finishes
            // in both cases.
            if (strAlreadyCheck.equals("1")) {


                if (CustomSharedPre.GetShared(RegiQrNameActivity.this, "ISREGISTICKER").equals("1")){
                    Intent intent = new Intent(getApplicationContext(), RegiReadyActivity.class);
                    startActivity(intent);
                    finish();
                }else {
                    Intent intent = new Intent(getApplicationContext(), RegiStickerActivity.class);
                    startActivity(intent);
                    finish();
                }


            } else if (strAlreadyCheck.equals("0")) {

            }else {
                // Any other status, "failed" included, is reported as a network problem.
                Toast.makeText(RegiQrNameActivity.this, R.string.txtRegiToastNetStrange, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        // Only the base class restores state; the labels and the Next button's visibility are not
        // brought back.
        super.onRestoreInstanceState(inState);

    }
    /**
     * Left empty, so the back button does nothing and the screen can be left only through Next or
     * the automatic forward in alreadyUserCheckTask.
     */
    @Override
    public void onBackPressed() {
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null when requestCode is not the scanner's, so results for
        // other requests are ignored below.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

        // Each activity result replaces the clipboard contents with empty plain text before the
        // scan result is checked.
        ClipboardManager _clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData textCd = ClipData.newPlainText("", "");
        _clipboard.setPrimaryClip(textCd);

        Log.d("******strEventStatus", "clipBoard" + _clipboard.getText().toString());

        if(result != null ){
            // Null contents mean the scan was cancelled or read nothing.
            if (result.getContents() != null) {

                strUserQrCode = result.getContents();
                // The name is read from the field at scan time, not from the value btnUserName
                // saved, so an edited name goes to checkRegi.
                strUserName = editUserName.getText().toString();
                checkRegi(strUserQrCode, strUserName);
            } else {
                Toast.makeText(this, R.string.txtRegiToastAgainQR, Toast.LENGTH_LONG).show();
            }
        }
    }
    @Override
    protected void onDestroy() {
        // Only logs before the base class teardown; running tasks are left as they are.
        Log.d("******strEventStatus", "onDestroy");
        super.onDestroy();
    }
}
