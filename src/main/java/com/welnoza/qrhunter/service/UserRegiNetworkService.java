/*
 * Polls a server every 3000 ms for a registration list and sends what it gets in a broadcast.
 * onCreate builds the endpoint URL and schedules a timer task. Each tick checks for a connected
 * network and starts a new thread that runs sendUpdatesToUI. That method POSTs three codes from
 * the "pref" shared preferences and parses the XML reply with DOM into UserRegiParcerable items
 * plus an event status. It then hands both to BroadcastMyInfo. itemList and strEventStatus are
 * rewritten by each pass, and polling goes on until ServiceKill or onDestroy cancels the timer.
 */
package com.welnoza.qrhunter.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.util.Log;

import java.io.InputStream;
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

public class UserRegiNetworkService extends Service{
    /**
     * Cleared and refilled inside sendUpdatesToUI on each pass, then broadcast as a whole.
     */
    private ArrayList<UserRegiParcerable> itemList = new ArrayList<UserRegiParcerable>();
    private TimerTask mTask;
    private Timer mTimer;
    URL urlRealTime;
    Document doc;
    String strUserTeamCode, strUserTeamNumber, strName;
    /**
     * Last parsed event status. It stays null until a reply contains EVENT_STATUS and keeps its
     * previous value when a later reply has none.
     */
    String strEventStatus;
    Thread thread;
    /**
     * Receivers must register for this action string to get the list and status extras.
     */
    public static final String BROADCAST_ACTION_USER_REGI = "com.welnoza.qrhunter";
    /**
     * Set in onCreate to the running instance, which gives static access to it, for example to
     * call ServiceKill.
     */
    public static UserRegiNetworkService mService;
    /**
     * Newest start id from onStartCommand, which ServiceKill passes to stopSelf.
     */
    int start_id;

    @Override
    public void onCreate() {
        super.onCreate();
        mService = this;

        try {
            // If the URL cannot be built, urlRealTime stays null and every tick stops at the null
            // check below, so no request is made.
            urlRealTime = new URL("http://www.game-server.example/qrhunter/php/qrh_user_get_regi.php");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        mTask = new TimerTask() {
            public void run() {

                // Both checks throw only to reach the empty catch. A tick with no URL or no
                // connected network does nothing, and the next tick tries again 3000 ms later.
                try{
                    if (urlRealTime == null)
                        throw new Exception("url이 잘못됐어염");

                    ConnectivityManager mConnectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
                    NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
                    if (mNetworkInfo == null || !mNetworkInfo.isConnected())
                        throw new Exception("네트워크 에러 났어염");

                    //설정한 인터넷 주소로 연결합니다.
                    thread =new Thread(sendUpdatesToUI);
                    // The request runs on its own thread so the timer thread is not held up. If a
                    // request outlasts 3000 ms, later ticks start more threads, which wait on the
                    // synchronized run.
                    thread.start();

                }catch ( Exception e) {
                }




            } //end of run()
        }; //end of TimerTask

        // scheduling the task
        mTimer = new Timer();
        // The first run is immediate and later runs follow at a fixed delay of 3000 ms. Scheduling
        // happens once in onCreate, so repeated start requests do not add timers.
        mTimer.schedule(mTask, 0, 3000); // 3초
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // stopSelf(startId) in ServiceKill stops the service only if no newer start request has
        // arrived since this id.
        this.start_id = startId;
        Log.d("UserRegiNetworkService", "onStartCommand");
        // START_STICKY asks the system to recreate the service after it is killed, which reruns
        // onCreate and restarts polling.
        return START_STICKY;
    }

    /**
     * Packs the current list and event status into one broadcast, under the extras
     * "USER_REGI_LIST" and "EVENT_STATUS".
     */
    private void BroadcastMyInfo() {

        Intent intentAction = new Intent(BROADCAST_ACTION_USER_REGI);
        intentAction.putExtra("USER_REGI_LIST", itemList);
        intentAction.putExtra("EVENT_STATUS", strEventStatus);

        sendBroadcast(intentAction);

    }



    private Runnable sendUpdatesToUI = new Runnable(){
        // synchronized locks this Runnable, so the threads started by separate ticks run one at a
        // time and never fill itemList together.
        public synchronized void run() {

            // A missing key comes back from GetShared as the text "fail" and is sent as is.
            String USER_QR_CODE = GetShared("USER_QR_CODE");
            String USER_UNIQUE_CODE = GetShared("USER_UNIQUE_CODE");
            String SECRET_CODE = GetShared("SECRET_CODE");

            StringBuffer params = new StringBuffer();
            // The form body is key=value pairs joined by "&", written as UTF-8 under the form
            // content type set below.
            params.append("SECRET_CODE").append("=").append(SECRET_CODE).append("&");
            params.append("USER_QR_CODE").append("=").append(USER_QR_CODE).append("&");
            params.append("USER_UNIQUE_CODE").append("=").append(USER_UNIQUE_CODE);
            HttpURLConnection conn = null;
            Document doc = null;

            try {
                conn = (HttpURLConnection) urlRealTime.openConnection();
                conn.setDefaultUseCaches(false);
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setDefaultUseCaches(false);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("content-type", "application/x-www-form-urlencoded");

                OutputStreamWriter outStream = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
                PrintWriter writer = new PrintWriter(outStream);
                writer.write(params.toString());
                writer.flush();
                Log.d("****************", "sendUpdatesToUI");

                // Reading the input stream waits for the reply. Parsing finishes before the
                // finally block disconnects, so the stream is consumed while the connection is
                // still open.
                InputStream stream = conn.getInputStream();
                InputStreamReader streamReader = null;

                streamReader = new InputStreamReader(stream, "UTF-8");

                //DOM방식 라이브러리
                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = null;
                try {
                    db = dbFactory.newDocumentBuilder();
                    try {
                        // On a parse, parser-setup or I/O failure the exception is only printed
                        // and doc stays null. The first doc call below then throws, and the last
                        // catch ends the pass without a broadcast.
                        doc = db.parse(new InputSource(streamReader));
                    } catch (SAXException e) {
                        e.printStackTrace();
                    }
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                }
            } catch (java.io.IOException e) {
                e.printStackTrace();
                //inputStream을 읽어오지 못하였을 때 처리 코드

            } finally {
                if (conn != null) conn.disconnect();
            }

            try {

                // Emptied before parsing, so each broadcast carries only the items from this
                // reply.
                itemList.clear();

                // Each DATA element becomes one item: the text of its first child elements a, b
                // and c fills team code, team number and name.
                NodeList nodeList = doc.getElementsByTagName("DATA");
                for (int i = 0; i < nodeList.getLength(); i++) {
                    Log.d("****************", "nodeList");
                    // DATA 엘리먼트 당 정보 가져오기
                    Element el = (Element) nodeList.item(i);
                    UserRegiParcerable item = new UserRegiParcerable();

                    NodeList nodeListUserTeam = el.getElementsByTagName("a").item(0).getChildNodes();
                    // An empty element has no text node, so item(0) is null and the field gets
                    // "fail". An element that is missing makes item(0) on the tag list null, and
                    // the call throws into the catch below.
                    if (nodeListUserTeam.item(0) != null) {
                        item.setUserTeamCode(nodeListUserTeam.item(0).getNodeValue());
                        Log.d("getUserTeamCode", item.getUserTeamCode());
                    } else {
                        item.setUserTeamCode("fail");
                    }

                    NodeList nodeListUserTeamNumber = el.getElementsByTagName("b").item(0).getChildNodes();
                    if (nodeListUserTeamNumber.item(0) != null) {
                        item.setUserTeamNumber(nodeListUserTeamNumber.item(0).getNodeValue());
                        Log.d("getUserTeamNumber", item.getUserTeamNumber());
                    } else {
                        item.setUserTeamNumber("fail");
                    }

                    NodeList nodeListName = el.getElementsByTagName("c").item(0).getChildNodes();
                    if (nodeListName.item(0) != null) {
                        item.setName(nodeListName.item(0).getNodeValue());
                        Log.d("getName", item.getName());
                    } else {
                        item.setName("fail");
                    }

                    // 생성한 Item을 리스트에 담기
                    itemList.add(item);
                } // For문 종료

                // EVENT_STATUS
                NodeList nodeList3 = doc.getElementsByTagName("EVENT_STATUS");
                // If several EVENT_STATUS elements appear, the last one wins; an empty a element
                // gives "failed".
                for(int i = 0; i < nodeList3.getLength(); i++){
                    // EVENT_STATUS 엘리먼트 당 정보 가져오기
                    Element el = (Element)nodeList3.item(i);

                    NodeList nodeListStatus = el.getElementsByTagName("a").item(0).getChildNodes();
                    if(nodeListStatus.item(0) != null) {
                        strEventStatus = nodeListStatus.item(0).getNodeValue();
                    } else {
                        strEventStatus = "failed";
                    }
                    Log.d("******strEventStatus", strEventStatus);
                }

                // Reached only when both loops finish without an exception.
                BroadcastMyInfo();

            } // try
                catch (Exception ae) {
            }

        }

    };




    /**
     * Reads from the private "pref" preferences file; an absent key yields the default "fail".
     */
    private String GetShared(String stKey) {

        SharedPreferences pref = this.getSharedPreferences("pref", Context.MODE_PRIVATE);
        return pref.getString(stKey, "fail");

    }

    /**
     * Stops the service for the stored start id and cancels the timer so no more ticks start
     * threads. A thread that is already running still finishes its pass.
     */
    public void ServiceKill() {

        Log.d("UserRegiNet", "ServiceKill");

        stopSelf(start_id);

        mTimer.cancel();

    }

    @Override
    public void onDestroy() {
        Log.d("UserRegiNet", "onDestroy");
        // Ends polling along with the service; calling cancel again after ServiceKill has no
        // effect.
        mTimer.cancel();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service is used only by starting and
        // stopping it.
        return null;
    }
}// UserRegiNetworkService
