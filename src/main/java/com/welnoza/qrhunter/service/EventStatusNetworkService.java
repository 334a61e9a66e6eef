/*
 * Polls a server on a timer and broadcasts the event status it reports. onCreate reads a stored
 * secret, builds the endpoint URL and schedules a TimerTask. Each tick, if a network is connected,
 * the task starts a worker thread that POSTs the secret, parses the XML reply and broadcasts the
 * status. The URL, secret and last status are fields shared by the timer and worker threads.
 * ServiceKill and onDestroy cancel the timer.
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

import com.welnoza.qrhunter.utils.Constants;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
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

public class EventStatusNetworkService extends Service {
	
	/**
	 * Set in onCreate and never cleared here, so after shutdown it still refers to the destroyed
	 * instance.
	 */
	public static EventStatusNetworkService mService;
	
	int start_id;
	String strSecretCode;
	URL urlRealTime;
	//실시간으로 보내는 이벤트 상태
	String strEventStatus;
	private Timer mTimer;
	private TimerTask mTask;
	// Create a broadcast action reference we will use for identifying our
	// broadcast.
	public static final String BROADCAST_ACTION_USER_CHECK_EVENT = "com.welnoza.qrhunter";
	
	Thread thread;

	@Override
	public void onCreate() {
		super.onCreate();

		mService = this;
		// Read once per creation; if the key is missing, GetShared returns "fail" and that text is
		// sent as the secret.
		strSecretCode = GetShared("SECRET_CODE");
		
		
		try {
			urlRealTime= new URL("http://www.server.example/qrhunter/php/qrh_user_event_status_check.php");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		
		
		// A failed check throws only to reach the empty catch, so that tick is skipped silently
		// and the timer keeps running.
		mTask = new TimerTask() {
			public void run() {
			      try {
				      if (urlRealTime == null) {
				    		// 접속할 수 없는 url
				    		throw new Exception ("url이 잘못됐어염");
				    	}

				    	ConnectivityManager cm = (ConnectivityManager) EventStatusNetworkService.this.getSystemService(Context.CONNECTIVITY_SERVICE);
				    	NetworkInfo info = cm.getActiveNetworkInfo();

				    	if ((info == null) || !info.isConnected()) {
				    		// 네트워크에 연결되어 있지 않음
				    		throw new Exception ("네트워크 에러 났어염");
				    	}	
			    		// Network work runs off the timer thread, and a new thread is started
			    		// every tick even if the previous one has not finished.
			    		thread = new Thread(sendUpdatesToUI);
			    		thread.start();

				    } catch (Exception e) {
				      
				    }
			  }
			};
				 
			// The schedule call below uses delay 0, so the first poll starts at once and then
			// repeats every Constants.PERIOD_TIME_ESNS milliseconds.
			mTimer = new Timer();
			
			 /* schedule 메소드
		     * 1. TimerTask task : 스케줄러가 수행할 작업
		     * 2. long delay     : 작업을 실행시키기 전 기다리는 시간 (천분의 1초)
		     * 3. long period    : 작업을 수행할 시간 간격 (천분의 1초) */
			mTimer.schedule(mTask, 0, Constants.PERIOD_TIME_ESNS);
			
	}
	
	@SuppressWarnings("unused")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Kept for ServiceKill, whose stopSelf(start_id) stops the service only if no newer start
		// request has arrived since.
		start_id = startId;
		
		// 서비스가 kill 된 후에 자동으로 다시 실행시^고 인텐트 값은 null 이 됨으로 예외처리를 해야함.
		return START_STICKY;
	}

	Document doc;
	private Runnable sendUpdatesToUI = new Runnable() {
		
        // Synchronized on this Runnable, so overlapping worker threads send one request at a time
        // and do not interleave their writes to strEventStatus.
        public synchronized void run() {
	        
	        StringBuffer buffer = new StringBuffer();
	        //암호화키 
	        buffer.append("SECRET_CODE").append("=").append(strSecretCode);

            HttpURLConnection conn = null;
         	OutputStreamWriter out = null;
        	PrintWriter writer = null;
        	Document document = null;
            try{
                    	
            	//서버에 요청 보냄.
            	conn = (HttpURLConnection) urlRealTime.openConnection();
        		conn.setDefaultUseCaches(false); 
        		conn.setDoInput(true);
        		conn.setDoOutput(true);
        		conn.setDefaultUseCaches(false); 
        		conn.setRequestMethod("POST");
        		conn.setRequestProperty("content-type", "application/x-www-form-urlencoded");  // post 시에는 이것을 적용해야 한다고 함

        		//버퍼를 서버로 전송한다. 
        		out = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
        		writer = new PrintWriter(out);
        		writer.write(buffer.toString());
        		writer.flush();

    		
            	Log.d("****************","sendUpdatesToUI");
                InputStreamReader is = new InputStreamReader(conn.getInputStream(), "UTF-8");
                
                //document 객체
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                
                try {
                    DocumentBuilder db = dbf.newDocumentBuilder();
                    // 서버에서 받은 응답을 파싱
                    try {
                        document = db.parse(new InputSource(is));
                    } catch (SAXException e) {
                        e.printStackTrace();
                    }
                } catch (ParserConfigurationException e){
                    e.printStackTrace();
                }

            } catch (IOException e){
                e.printStackTrace();
            } finally {
                // Runs after parsing has read the reply, so disconnecting here does not cut off
                // the XML. Any failure above leaves document null.
                if (conn != null) conn.disconnect();
            }
            
            // 파싱한 xml 데이터
    		try{
                // A null document throws into the empty catch, so nothing is broadcast for that
                // tick. With several WELNOZA elements the last one's status wins; with none, the
                // previous value (null at first) is broadcast again.
                NodeList nodeList = document.getElementsByTagName("WELNOZA");
                for (int i = 0; i < nodeList.getLength(); i++){
                     Element element = (Element) nodeList.item(i);

                     Element event_status = (Element) element.getElementsByTagName("EVENT_STATUS").item(0);

                     NodeList event_status_item = event_status.getChildNodes();

                     // An EVENT_STATUS element with no child node yields "failed"; a missing
                     // EVENT_STATUS element throws and skips the broadcast.
                     if(event_status_item.item(0) != null){
                         strEventStatus = event_status_item.item(0).getNodeValue();
                     } else {
                    	 strEventStatus = "failed";
                     }
                     Log.d("******strEventStatus", strEventStatus);
                }
                BroadcastMyInfo();
            } catch(Exception e){
            }
        }
    };
	

    /**
     * Uses the same action string as GPSService's broadcasts; this Intent carries only the
     * EVENT_STATUS extra.
     */
    private void BroadcastMyInfo(){
		Intent broadcastIntent = new Intent(BROADCAST_ACTION_USER_CHECK_EVENT);
		broadcastIntent.putExtra("EVENT_STATUS", strEventStatus);
		sendBroadcast(broadcastIntent);
	}
	

	// String형 SharedPreferences 값 불러오기
	private String GetShared(String prefName) {
		SharedPreferences pref = getSharedPreferences("pref", 0);
		return pref.getString(prefName, "fail");
	}
	

	// 서비스 죽이기
	public void ServiceKill() {
		Log.d("EventStatusNet", "ServiceKill");
		
		// 서비스 종료하기
		stopSelf(start_id);
		
		// Cancelling stops future ticks but not a worker thread already running; onDestroy cancels
		// again, which Timer permits.
		mTimer.cancel();
		
	}
	
	
	@Override
	public void onDestroy() {
		Log.d("EventStatusNet", "onDestroy");
		mTimer.cancel();
		super.onDestroy();
	}
	

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; the service runs only through start and stop
		// requests.
		return null;
	}
}
