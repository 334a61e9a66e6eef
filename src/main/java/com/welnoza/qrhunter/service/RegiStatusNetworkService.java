/*
 * Background service that polls a server on a timer for status rows tied to the event code saved
 * in shared preferences, and broadcasts each result as a list. onCreate reads the code and builds
 * the URL once, then schedules a timer task. Each tick checks connectivity and starts a thread
 * running sendUpdatesToUI. That thread POSTs the code, parses the XML reply into
 * RegiStatusParcerable rows in the shared itemList, and broadcasts them. Polling continues until
 * ServiceKill or onDestroy cancels the timer.
 */
package com.welnoza.qrhunter.service;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.util.Log;

import com.welnoza.qrhunter.utils.Constants;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class RegiStatusNetworkService extends Service {
    /**
     * Read once in onCreate; if the preference is missing it holds "fail", and that string is then
     * sent to the server as it is.
     */
    String strEventCode;
    URL urlRealTime;
    public static final String BROADCAST_ACTION_ADMIN_MONITORING = "com.welnoza.qrhunter";
    /**
     * Static handle to the live instance, set in onCreate, so other code can reach it without
     * binding, since onBind returns null; nothing here resets it to null.
     */
    public static RegiStatusNetworkService mService = null;
    /**
     * Latest start ID from onStartCommand, kept so ServiceKill stops the service only if no newer
     * start request has arrived.
     */
    int start_id;
    /**
     * Shared by every poll thread: each run of sendUpdatesToUI clears and refills it, then sends
     * it in the broadcast.
     */
    private ArrayList<RegiStatusParcerable> itemList = new ArrayList<RegiStatusParcerable>();
    Document doc;
    private TimerTask mTask;
    private Timer mTimer;
    Thread thread;

    //최초 실행시 수행
    @Override
    public void onCreate() {
        super.onCreate();
        mService = RegiStatusNetworkService.this;
        // Read only here, so a code saved later is not used until the service is created again.
        strEventCode = GetShared("EVENT_CODE");

        try {
            urlRealTime = new URL("http://www.qrhunter-server.example/qrhunter/php/qrh_admin_user_regi_check.php");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        mTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    // If the URL could not be built, every tick throws here and the empty catch
                    // skips it, so the timer keeps firing without doing any work.
                    if (urlRealTime == null)
                        throw new Exception("url이 잘못됐어염");
                    ConnectivityManager cm =
                            (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);     //cm = 네트워크 연결 상태 받아오기위해 선언

                    NetworkInfo netInfo = cm.getActiveNetworkInfo();        //netInfo = 현재 사용할 수 있는 네트워크 상태
                    // A tick with no connected network is skipped, with no request and no
                    // broadcast.
                    if (netInfo == null || !netInfo.isConnected()) {
                        throw new Exception("네트워크 에러 났어염");
                    }
                    // The HTTP work runs on a new thread for every tick, so a slow response does
                    // not delay the schedule; a later tick's request waits for the one before it.
                    thread = new Thread(sendUpdatesToUI);
                    thread.start();

                } catch (Exception e) {
                }
            }
        };
        mTimer = new Timer();
        // The first tick runs at once (delay 0), then again every Constants.PERIOD_TIME_RSNS
        // milliseconds on the timer's own background thread.
        mTimer.schedule(mTask, 0L, Constants.PERIOD_TIME_RSNS);
    }

    //서비스 실행!
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        start_id = startId;
        // START_STICKY asks the system to recreate the service after it is killed; onCreate then
        // runs again, rereading the event code and starting a new timer.
        return START_STICKY;
    }

    // 이벤트 코드를 서버에 보내고 받은 XML 목록을 브로드캐스트한다.
    private Runnable sendUpdatesToUI = new Runnable() {
        @Override
        public synchronized void run() {

            StringBuffer sb = new StringBuffer();
            // The body is a single form field appended as stored, e.g. code A12 gives
            // EVENT_CODE=A12.
            sb.append("EVENT_CODE").append("=").append(strEventCode);
            Document doc = null;
            HttpURLConnection conn = null;

            try {
                conn = (HttpURLConnection) urlRealTime.openConnection();
                conn.setDefaultUseCaches(false);
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setDefaultUseCaches(false);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("content-type", "application/x-www-form-urlencoded");

                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
                PrintWriter writer = new PrintWriter(wr);
                writer.write(sb.toString());
                // Flushing pushes the body out before getInputStream, which completes the request
                // and waits for the reply.
                writer.flush();
                Log.d("****************", "sendUpdatesToUI");

                InputStreamReader isr = new InputStreamReader(conn.getInputStream(), "UTF-8");
                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                // DOCTYPE 선언을 막아 외부 엔티티를 처리하지 않는다 (지원하지 않는 파서는 그대로 진행)
                try {
                    dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (ParserConfigurationException e) {
                }
                try {
                    DocumentBuilder db = dbFactory.newDocumentBuilder();
                    try {
                        // On an I/O or parse failure doc stays null; the first use of doc below
                        // then throws, and the outer catch ends this run without a broadcast.
                        doc = db.parse(new InputSource(isr));
                    } catch (SAXException e) {
                        e.printStackTrace();
                    }
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Runs on failure too, so the connection is always released; parsing is already
                // done here because db.parse reads the whole stream first.
                if (conn != null) conn.disconnect();
            }

            try {
                // Clearing first keeps rows from the previous poll out of this one; if this run
                // throws partway, the list keeps only the rows added before the failure.
                itemList.clear();
                NodeList welnozaElement = doc.getElementsByTagName("WELNOZA");
                // Each WELNOZA element becomes one row. A child tag with no text gives "fail"; a
                // missing child tag throws and drops the whole poll.
                for (int i = 0; i < welnozaElement.getLength(); i++) {
                    Element logElement = (Element) welnozaElement.item(i);
                    RegiStatusParcerable node = new RegiStatusParcerable();
                    {

                        // getElementsByTagName searches all descendants and item(0) takes the
                        // first match; only that tag's first child node value is used.
                        Element Date = (Element) logElement.getElementsByTagName("TEAM_NUM").item(0);
                        NodeList childNodesRow = Date.getChildNodes();
                        if (childNodesRow.item(0) != null) {
                            node.setTeamNum(childNodesRow.item(0).getNodeValue());
                        } else {
                            node.setTeamNum("fail");
                        }
                    }


                    {
                        Element Date = (Element) logElement.getElementsByTagName("USER_NUM").item(0);
                        NodeList childNodesRow = Date.getChildNodes();
                        if (childNodesRow.item(0) != null) {
                            node.setUserNum(childNodesRow.item(0).getNodeValue());
                        } else {
                            node.setUserNum("fail");
                        }
                    }

                    {
                        Element Date = (Element) logElement.getElementsByTagName("EVENT_STATUS").item(0);
                        NodeList childNodesRow = Date.getChildNodes();
                        if (childNodesRow.item(0) != null) {
                            node.setEventStatus(childNodesRow.item(0).getNodeValue());
                        } else {
                            node.setEventStatus("fail");
                        }
                    }

                    {
                        Element Date = (Element) logElement.getElementsByTagName("ISFINISH").item(0);
                        NodeList childNodesRow = Date.getChildNodes();
                        if (childNodesRow.item(0) != null) {
                            node.setIsFinish(childNodesRow.item(0).getNodeValue());
                        } else {
                            node.setIsFinish("fail");
                        }
                    }
                    itemList.add(node);
                }
                // This runs even when the response has no WELNOZA elements, so receivers can get an
                // empty list.
                BroadcastMyInfo();
            } catch (Exception e) {

            }
        }
    };

    //브로드 캐스트 보내준다.
    private void BroadcastMyInfo() {
        // Receivers match on this action string; the list goes under the extra key
        // REGI_STATUS_LIST and is rebuilt on their side through RegiStatusParcerable.CREATOR.
        Intent intent = new Intent(BROADCAST_ACTION_ADMIN_MONITORING);
        intent.putExtra("REGI_STATUS_LIST", itemList);
        sendBroadcast(intent);
    }

    private String GetShared(String key) {
        SharedPreferences sharedPreferences = getSharedPreferences("pref", Activity.MODE_PRIVATE);
        // A missing key returns the literal "fail", the same marker the parser uses for empty XML
        // fields.
        return sharedPreferences.getString(key, "fail");
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null means clients cannot bind; the service is used only by starting it.
        return null;
    }

    //서비스 킬러
    public void ServiceKill(){
        Log.d("RegiStatusNet", "ServiceKill");
        // stopSelf(start_id) stops only while start_id is still the newest start ID, but the timer
        // is cancelled either way, so polling ends even if the service stays alive; poll threads
        // already started still finish and may broadcast.
        stopSelf(start_id);
        mTimer.cancel();
    }

    //서비스가 완전히 종료 되었을 때.
    @Override
    public void onDestroy(){
        Log.d("RegiStatusNet", "onDestroy");
        // Cancelling again covers stops that did not go through ServiceKill; Timer.cancel may be
        // called more than once.
        mTimer.cancel();
        super.onDestroy();
    }
}
