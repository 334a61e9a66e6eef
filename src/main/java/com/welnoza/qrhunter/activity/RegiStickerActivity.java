/*
 * Shows a registered player's name and number with a Next button that appears only after a
 * one-time five-second wait, recorded in the ISREGISTICKER preference so later visits show it at
 * once. Next opens RegiReadyActivity and closes this screen. A delete button posts the stored
 * registration to the server; on the exact success reply the four registration preferences are
 * cleared and the user goes back to RegiQrNameActivity. The background image is loaded
 * asynchronously through the process-wide image loader.
 */
package com.welnoza.qrhunter.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class RegiStickerActivity extends AppCompatActivity {

    Button btnNext;

    TextView txtMyName, txtMyNumber;
    String strResultDel;

    Document doc = null;
    URL urlDeleteUserInfo;

    ImageLoader ilLayout;
    RelativeLayout container;
    DisplayImageOptions options;
    ImageLoaderConfiguration config;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.regi_sticker_activity);

        btnNext = (Button)findViewById(R.id.btnNext);
        // Hidden until the wait below ends, or until the stored flag shows it ended on an earlier
        // visit.
        btnNext.setVisibility(View.INVISIBLE);

        txtMyName = (TextView) findViewById(R.id.txtMyName);
        txtMyNumber = (TextView) findViewById(R.id.txtMyNumber);

        // Flag "1" means the wait was completed before, so the button shows right away.
        if(CustomSharedPre.GetShared(RegiStickerActivity.this, "ISREGISTICKER").equals("1")){
            btnNext.setVisibility(View.VISIBLE);
        }
        else{
            // Counts 5000 ms in 1000 ms ticks; the ticks do nothing and only onFinish acts. The
            // flag is saved only in onFinish, so leaving before five seconds pass means the full
            // wait runs again next time.
            new CountDownTimer(5000, 1000) {

                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    CustomSharedPre.putSharedPreference(RegiStickerActivity.this, "ISREGISTICKER", "1");
                    btnNext.setVisibility(View.VISIBLE);
                }
            }.start();
        }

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

        // Same loader setup as RegiReadyActivity: LIFO queue, 50 MB disk cache with MD5-hashed
        // file names.
        config = new ImageLoaderConfiguration.Builder(this)
                .threadPriority(3)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .diskCacheSize(50 * 1024 * 1024) // 50 Mb
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .writeDebugLogs()
                .build();

        // init must run before loadImage below uses the loader.
        ImageLoader.getInstance().init(config);

        // The background changes only once the drawable has loaded, so the screen first appears
        // without it.
        ImageLoader.getInstance().loadImage("drawable://2130837602", new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);
                container.setBackgroundDrawable(new BitmapDrawable(loadedImage));
            }
        });

        // Sets urlDeleteUserInfo, which the delete task needs before the delete button is used.
        SetURL();

        txtMyName.setText(CustomSharedPre.GetShared(RegiStickerActivity.this, "USER_NAME"));
        // Shown as the mapped QR value, a hyphen, then the team number; a mapped value "A" and
        // team number "3" give "A-3".
        txtMyNumber.setText(Constants.QR_USER_HASH_MAP.get(CustomSharedPre.GetShared(RegiStickerActivity.this, "USER_QR_CODE")) + "-" + CustomSharedPre.GetShared(RegiStickerActivity.this, "USER_TEAM_NUMBER"));
    }

    private void SetURL() {
        try {

            urlDeleteUserInfo = new URL("http://www.qrgame-api.example/qrhunter/php/qrh_user_regist_delete_me.php");

        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Button handler; the server's answer is handled on the main thread in
     * deleteUserInfoTask.onPostExecute.
     */
    public void btnInit(View view){
        new deleteUserInfoTask().execute();
    }

    /**
     * finish removes this screen so it does not sit beneath the waiting screen.
     */
    public void btnNext(View view){
        Intent intent = new Intent(getApplicationContext(), RegiReadyActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        Log.d("******strEventStatus", "onDestroy");
        super.onDestroy();
    }

    /**
     * Back is ignored; the screen is left only through Next or a successful delete.
     */
    @Override
    public void onBackPressed() {
        /* do nothing */
    }

    /**
     * Same request and reply handling as the delete task in RegiReadyActivity, with toast texts
     * taken from string resources.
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

                // Only the name and QR code are URL-encoded; a space in the name is sent as "+",
                // while the other two values go as stored.
                StringBuffer postData = new StringBuffer();
                postData.append("SECRET_CODE").append("=").append(CustomSharedPre.GetShared(RegiStickerActivity.this, "SECRET_CODE")).append("&");
                postData.append("USER_NAME").append("=").append(URLEncoder.encode(CustomSharedPre.GetShared(RegiStickerActivity.this, "USER_NAME"), "UTF-8")).append("&");
                postData.append("USER_QR_CODE").append("=").append(URLEncoder.encode(CustomSharedPre.GetShared(RegiStickerActivity.this, "USER_QR_CODE"), "UTF-8")).append("&");
                postData.append("USER_UNIQUE_CODE").append("=").append(CustomSharedPre.GetShared(RegiStickerActivity.this, "USER_UNIQUE_CODE"));

                HttpURLConnection httpcon = (HttpURLConnection) urlDeleteUserInfo.openConnection();
                httpcon.setDefaultUseCaches(false);
                httpcon.setDoInput(true);      //InputStream 받는 용으로 사용할 것인지
                httpcon.setDoOutput(true);     //OutputStream 전송 용으로 사용할 것인지
                httpcon.setDefaultUseCaches(false);   //Cache 설정 여부
                httpcon.setRequestMethod("POST");     //데이터 POST 방식으로 전송
                httpcon.setRequestProperty("content-type", "application/x-www-form-urlencoded");

                OutputStreamWriter outStream = new OutputStreamWriter(httpcon.getOutputStream(), "UTF-8");

                PrintWriter writer = new PrintWriter(outStream);
                writer.write(postData.toString());
                // flush sends the body; getInputStream below completes the request and waits for
                // the reply.
                writer.flush();

                InputStreamReader tmp = new InputStreamReader(httpcon.getInputStream(), "UTF-8");
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                try {
                    // Refusing DOCTYPE declarations keeps the reply from bringing in external
                    // entities; a parser lacking the feature throws and parsing goes on without
                    // it.
                    dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (ParserConfigurationException ignored) {
                    // parser without this feature
                }
                DocumentBuilder db = dbf.newDocumentBuilder();

                doc = db.parse(new InputSource(tmp));
                httpcon.disconnect();

            } catch (Exception e) {
                // Any network, encoding or parse failure yields null, which onPostExecute reports
                // as a failed delete.
                Log.e("log_tag ******", "Error in http connection SearchBook " + e.toString());
                doc = null;
            }
            return doc;
        }

        @Override
        protected void onPostExecute(Document doc) {

            if (doc == null) {
                Toast.makeText(RegiStickerActivity.this, R.string.txtStickerToastDelFail, Toast.LENGTH_LONG).show();
                return;
            }

            NodeList nodeList = doc.getElementsByTagName("WELNOZA");
            // The last WELNOZA element's UPDATE text decides the result; an UPDATE with no text
            // counts as "failed", and with no WELNOZA element strResultDel stays null and the
            // delete counts as failed.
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

            // Only the exact text SUCCESS_DELETE_USER_INFO counts; the four registration keys are
            // then cleared while SECRET_CODE and USER_UNIQUE_CODE remain.
            if ("SUCCESS_DELETE_USER_INFO".equals(strResultDel)) {

                Toast.makeText(RegiStickerActivity.this, R.string.txtStickerToastDel, Toast.LENGTH_LONG).show();
                CustomSharedPre.removePreferences(RegiStickerActivity.this, "USER_QR_CODE");
                CustomSharedPre.removePreferences(RegiStickerActivity.this, "USER_NAME");
                CustomSharedPre.removePreferences(RegiStickerActivity.this, "USER_TEAM_CODE");
                CustomSharedPre.removePreferences(RegiStickerActivity.this, "USER_TEAM_NUMBER");

                Intent intent = new Intent(getApplicationContext(), RegiQrNameActivity.class);
                startActivity(intent);
                finish();

            } else {
                Toast.makeText(RegiStickerActivity.this, R.string.txtStickerToastDelFail, Toast.LENGTH_LONG).show();
            }
        }
    }
}
