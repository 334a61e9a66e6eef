/*
 * Checks whether the device is near a location fetched from the server. onCreate requests
 * fine-location permission unless fine or coarse access is already granted, then serviceStart
 * registers gpsReceiver and starts GPSService fresh. The first broadcast with a non-zero latitude
 * starts getLocTask, stops the GPS service and unregisters the receiver. The task posts the stored
 * SECRET_CODE, parses LOC_LAT and LOC_LNG from the XML reply and compares the CalcDistance result
 * with 1000. mLat and mLng are shared between the receiver, which writes them, and the task's
 * onPostExecute, which reads them. onDestroy repeats the service stop and the unregister.
 */
package com.welnoza.qrhunter.activity;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.welnoza.qrhunter.R;
import com.welnoza.qrhunter.service.GPSService;
import com.welnoza.qrhunter.service.IsRunningGPSServiceCheck;
import com.welnoza.qrhunter.utils.CalcDistance;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class LocationCheckActivity extends AppCompatActivity {

    URL urlGetLoc;
    Document doc = null;

    /**
     * These strings are later parsed with Double.valueOf; latitude "0.0" means no fix has arrived
     * yet.
     */
    String mLat = "0.0";
    String mLng = "0.0";
    /**
     * Filled from the server reply; set to "failed" when the matching element has no text.
     */
    String adminLat = "0.0";
    String adminLng = "0.0";

    CalcDistance calcDistance = new CalcDistance();

    IsRunningGPSServiceCheck isRunningGPSService;

    /**
     * Only MY_PERMISSIONS_GPS_FINE is requested and handled in onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_GPS_FINE = 2;
    private static final int MY_PERMISSIONS_GPS_COURSE = 3;

    private final BroadcastReceiver gpsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Stored before the zero check, so the task later reads the coordinates of the fix
            // that triggered it.
            mLat = intent.getExtras().getString("LATITUDE");
            mLng = intent.getExtras().getString("LONGITUDE");
            Log.d("1111111***********", mLat);
            Log.d("1111111***********", mLng);

            // A latitude of exactly 0.0 counts as no fix and the receiver keeps waiting; for
            // example "0.0" is ignored, while "37.5" starts the check.
            if (Double.valueOf(mLat) != 0.0) {
                Log.d("2222222***********", mLat);
                Log.d("2222222***********", mLng);
                Toast.makeText(LocationCheckActivity.this, "장소인증 진행중.", Toast.LENGTH_LONG).show();
                // Started before the receiver is unregistered; the task reads mLat and mLng only
                // when it finishes.
                new getLocTask().execute();

                try {

                    if (isRunningGPSService.isRunningService()) {

                        GPSService.mService.ServiceKill();

                    }

                    // Unregistering here limits each registration to one triggered check; an
                    // exception from the stop or the unregister is caught and ignored.
                    LocationCheckActivity.this.unregisterReceiver(gpsReceiver);

                } catch (Exception e) {
                }
            }
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location_check_activity);

        SetURL();

        isRunningGPSService = new IsRunningGPSServiceCheck(LocationCheckActivity.this);

        // Permission is requested only when both fine and coarse are missing; with coarse alone
        // granted, the code goes straight to serviceStart.
        if (ActivityCompat.checkSelfPermission(LocationCheckActivity.this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(LocationCheckActivity.this,
                        Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED
                ) {

            ActivityCompat.requestPermissions(LocationCheckActivity.this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    MY_PERMISSIONS_GPS_FINE);

            Log.d("onCreate", "1111111111111");

        } else {

            //권한바으면 바로 GPS 실행
            Log.d("onCreate", "22222222222");
            serviceStart();

        }

    }

    /**
     * If the URL is malformed, urlGetLoc stays null and the task's openConnection fails inside its
     * catch.
     */
    private void SetURL() {

        try {
            urlGetLoc = new URL("http://www.game-server.example/qrhunter/php/qrh_user_location_check.php");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

    }

    /**
     * Only a granted fine-location answer starts GPS; a denial or an empty result leaves the
     * service stopped and the receiver unregistered.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_GPS_FINE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("onCreate", "444444444444");
                    serviceStart();

                } else {
                    Log.d("onCreate", "55555555555");
                }
                return;

            }
        }
    }

    private void serviceStart() {
        // Intent 필터 등록하기
        IntentFilter mainFilter = new IntentFilter("com.welnoza.qrhunter");
        // Registered before the service starts, so a broadcast sent just after startup reaches the
        // receiver; only broadcasts with the action above are delivered.
        registerReceiver(gpsReceiver, mainFilter);

        // 서비스 중복실행을 막기위한 구문
        boolean flag = isRunningGPSService.isRunningService();
        if (!flag) {
            Intent gpsCheck = new Intent(LocationCheckActivity.this, GPSService.class);
            startService(gpsCheck);
        } else {
            GPSService service = GPSService.mService;
            while (flag) {
                service.ServiceKill();
                flag = isRunningGPSService.isRunningService();
            }
            Intent gpsCheck = new Intent(LocationCheckActivity.this, GPSService.class);
            startService(gpsCheck);
        }
    }

    /**
     * Returns "fail" when the key is absent, so the request below would send SECRET_CODE=fail.
     */
    private String GetShared(String str_key) {
        SharedPreferences appPrefs = getSharedPreferences("pref", Activity.MODE_PRIVATE);
        String out = appPrefs.getString(str_key, "fail");
        return out;
    }

    /**
     * Runs even if the receiver already unregistered itself; unregisterReceiver then throws
     * IllegalArgumentException, which the catch ignores.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {

            if (isRunningGPSService.isRunningService()) {

                GPSService.mService.ServiceKill();

            }

            LocationCheckActivity.this.unregisterReceiver(gpsReceiver);

        } catch (Exception e) {
        }

    }
    private class getLocTask extends AsyncTask<Void, Void, Document> {

        @Override
        protected Document doInBackground(Void... params) {

            if (isCancelled()) {
                return null;
            }

            try {

                //폼파라미터 구성

                StringBuffer parameters = new StringBuffer();
                // The stored code is appended as it is, without URL encoding.
                parameters.append("SECRET_CODE").append("=").append(GetShared("SECRET_CODE"));

                HttpURLConnection postConnection = (HttpURLConnection) urlGetLoc.openConnection();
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

                // getInputStream sends the POST and waits; an error status throws an IOException,
                // which the catch handles.
                InputStreamReader tmp = new InputStreamReader(postConnection.getInputStream(), "UTF-8");

                DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                InputSource is = new InputSource(tmp);
                doc = builder.parse(is);
                postConnection.disconnect();

            } catch (Exception e) {
                Log.e("log_tag ******", "Error in http connection SearchBook " + e.toString());
                // Any failure returns null, which onPostExecute reports as a failed location
                // check.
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

            if (result == null) {
                Toast.makeText(LocationCheckActivity.this, "장소인증 실패", Toast.LENGTH_LONG).show();
                return;
            }
            // For each WELNOZA element adminLat and adminLng are overwritten, so the last
            // element's values win.
            NodeList nodeList = result.getElementsByTagName("WELNOZA");
            Log.d("onPostExecute", "111111111");
            for (int i = 0; i < nodeList.getLength(); i++) {
                Log.d("onPostExecute", "2222222222");
                Node node = nodeList.item(i);

                Element fstElmnt = (Element) node;

                // LOC_LAT ELEMENT를 읽어온다
                NodeList nameList = fstElmnt.getElementsByTagName("LOC_LAT");
                Element nameElement = (Element) nameList.item(0);


                // 읽어온 LOC_LAT ELEMENT의 CHILD값을 읽어온다
                nameList = nameElement.getChildNodes();
                if (nameList.item(0) != null) {
                    adminLat = nameList.item(0).getNodeValue();
                } else {
                    adminLat = "failed";
                }
                Log.d("******adminLat", adminLat);

                NodeList nameList2 = fstElmnt.getElementsByTagName("LOC_LNG");
                Element nameElement2 = (Element) nameList2.item(0);

                nameList2 = nameElement2.getChildNodes();
                if (nameList2.item(0) != null) {
                    adminLng = nameList2.item(0).getNodeValue();
                } else {
                    adminLng = "failed";
                }
                Log.d("******adminLng", adminLng);

            }

            // Checked before Double.valueOf, so the "failed" marker is never parsed as a number;
            // with no WELNOZA element the initial "0.0" values stay.
            if ("failed".equals(adminLat) || "failed".equals(adminLng)) {
                Toast.makeText(LocationCheckActivity.this, "장소인증 실패", Toast.LENGTH_LONG).show();
                return;
            }
            // Device coordinates come first and server coordinates second; the raw result is shown
            // in a toast before the threshold test.
            double tmpDouDistance = calcDistance.distance(Double.valueOf(mLat), Double.valueOf(mLng), Double.valueOf(adminLat), Double.valueOf(adminLng));
            Log.d("******tmpDouDistance", String.valueOf(tmpDouDistance));
            Toast.makeText(LocationCheckActivity.this, String.valueOf(tmpDouDistance), Toast.LENGTH_LONG).show();

            // Under 1000 the check succeeds with no further action; 1000 or more shows the failure
            // toast, so 999.9 succeeds and 1000.0 fails.
            if (tmpDouDistance < 1000) {
                // 장소인증 성공.

            } else {
                Toast.makeText(LocationCheckActivity.this, "장소인증 실패", Toast.LENGTH_LONG).show();

            }

        }

    }
}
