/*
 * Runs in the background, periodically posting the stored user and event codes to the news server
 * and broadcasting the parsed reply to the app. A Timer in onCreate fires a task that checks the
 * URL and connectivity, then starts a new worker thread running sendUpdatesToUI. That runnable
 * sends a form-encoded POST, parses the XML response into a list of news items plus the caller's
 * team figures, and passes them to BroadcastMyInfo. The list and team strings are instance state
 * overwritten on every cycle. The timer runs until ServiceKill or onDestroy cancels it.
 */
package com.welnoza.qrhunter.service;

import android.app.Activity;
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

public class UserNewsNetworkService extends Service {
	Document doc;
	/**
	 * Holds the latest startId from onStartCommand, so ServiceKill's stopSelf(start_id) refers to
	 * the most recent start request.
	 */
	int start_id;

	/**
	 * Reassigned on every timer tick, so it only refers to the most recently started worker;
	 * earlier workers keep running independently.
	 */
	Thread thread;

	URL urlRealTime;

	/**
	 * Created and scheduled in onCreate and cancelled in ServiceKill and onDestroy; the task runs
	 * on the Timer's own background thread, not the main thread.
	 */
	private Timer mTimer;
	private TimerTask mTask;
	// 뉴스 데이터 브로드캐스트 액션
	public static final String BROADCAST_ACTION_USER_NEWS = "com.welnoza.qrhunter";

	/**
	 * Shared by every worker thread and cleared at the start of each parse, so it only reflects
	 * the latest response that got as far as parsing.
	 */
	private ArrayList<UserNewsParcerable> itemList = new ArrayList<UserNewsParcerable>();

	/**
	 * Team figures from the CUR element, read by BroadcastMyInfo; if a response has no CUR element
	 * they keep the values from an earlier cycle.
	 */
	String strOurRank, strOurMoney, strOurTresure, strEventStatus;
	/**
	 * Static handle to the running instance, so other code can reach it, for example to call
	 * ServiceKill.
	 */
	public static UserNewsNetworkService mService;

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned before the timer starts, so the handle exists by the time the first update can
		// run.
		mService = this;

		try {
			urlRealTime = new URL("http://www.qrhunt-server.example/qrhunter/php/qrh_user_get_news.php");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		// 1초마다 네트워크 상태 확인 후 뉴스 요청 스레드 실행
		mTask = new TimerTask() {
			public void run() {

				try {

					// If the URL could not be built, the throw is swallowed by the empty catch
					// below, so the tick silently does nothing and the next tick tries again.
					if (urlRealTime == null) {
						throw new Exception("url이 잘못됐어염");
					}

					ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo info = manager.getActiveNetworkInfo();

					// With no connected network the tick is skipped the same way; no request is
					// queued for later.
					if (info == null || !info.isConnected()) {
						throw new Exception("네트워크 에러 났어염");
					}

					// The request runs on a separate thread so a slow server does not hold up the
					// Timer thread. A new thread is started on every tick even if the previous one
					// is still running.
					thread = new Thread(sendUpdatesToUI);
					thread.start();
				} catch (Exception e) {
				}
			}
		};

		mTimer = new Timer();
		// Fires first immediately (delay 0) and then repeats with Constants.PERIOD_TIME_UNNS
		// milliseconds between runs. Because schedule uses fixed delay, a late tick pushes the
		// later ones back.
		mTimer.schedule(mTask, 0L, Constants.PERIOD_TIME_UNNS);

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		this.start_id = startId;
		Log.d("UserNewsNetworkService", "onStartCommand");

		// START_STICKY asks Android to recreate the service after the process is killed. A new
		// onCreate then builds and schedules a fresh Timer.
		return START_STICKY;

	}

	/**
	 * Packs the current list and the four team strings into one broadcast with the
	 * BROADCAST_ACTION_USER_NEWS action, so receivers get a complete snapshot per cycle.
	 */
	private void BroadcastMyInfo() {

		Intent intent = new Intent(BROADCAST_ACTION_USER_NEWS);

		intent.putExtra("USER_NEWS_LIST", itemList);
		intent.putExtra("OUR_TEAM_RANK", strOurRank);
		intent.putExtra("OUR_TEAM_MONEY", strOurMoney);
		intent.putExtra("OUR_TEAM_TRESURE", strOurTresure);
		intent.putExtra("EVENT_STATUS", strEventStatus);

		sendBroadcast(intent);
	}

	// 서버에서 뉴스 받아와 파싱 후 브로드캐스트하는 작업.
	private Runnable sendUpdatesToUI = new Runnable() {
		// synchronized locks on this one Runnable instance, so workers started on overlapping
		// ticks run one after another instead of mixing writes to itemList and the team strings.
		public synchronized void run() {

			// 저장된 정보 이용해 서버에 데이터 요청하기.
			StringBuffer sendData = new StringBuffer().append("LAST_NEWS_ID").append("=")
					.append(GetShared("LAST_NEWS_ID")).append("&").append("SECRET_CODE").append("=")
					.append(GetShared("SECRET_CODE")).append("&").append("EVENT_CODE").append("=")
					.append(GetShared("EVENT_CODE")).append("&").append("USER_UNIQUE_CODE").append("=")
					.append(GetShared("USER_UNIQUE_CODE"));

			Document document = null;
			HttpURLConnection conn = null;

			try {
				// openConnection does not contact the server yet; the connection is made when the
				// output stream is requested below.
				conn = (HttpURLConnection) urlRealTime.openConnection();
				conn.setDefaultUseCaches(false);
				conn.setDoInput(true); // InputStream으로 서버로 부터 응답을 받겠다는 의미
				conn.setDoOutput(true); // OutputStream으로 POST 데이터를 넘겨주겠다는 의미
				conn.setDefaultUseCaches(false);
				conn.setRequestMethod("POST");

				// 해더 셋팅 (구분자: '&',또는'?', 변수 선언: '='를 붙여서 타입과 데이터 전송)
				conn.setRequestProperty("content-type", "application/x-www-form-urlencoded");

				// With no stored values the body is
				// LAST_NEWS_ID=fail&SECRET_CODE=fail&EVENT_CODE=fail&USER_UNIQUE_CODE=fail,
				// because GetShared falls back to "fail".
				OutputStreamWriter outputStreamWriter = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
				PrintWriter outStream = new PrintWriter(outputStreamWriter);

				outStream.write(sendData.toString());

				// flush pushes the buffered body through to the connection. It must run before
				// getInputStream, which completes the request and waits for the reply.
				outStream.flush();

				Log.d("****************", "sendUpdatesToUI");

				// 이곳에서 xml 파싱한다.
				InputStreamReader isr = new InputStreamReader(conn.getInputStream(), "UTF-8");

				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = null;

				try {

					db = dbf.newDocumentBuilder();

					try {
						// The whole response is read here, before the finally block disconnects.
						// On a SAXException or IOException, document stays null.
						document = db.parse(new InputSource(isr));
					} catch (SAXException e) {
						e.printStackTrace();
					}
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				}

			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Runs on success and on failure, so the connection is released on every path.
				if (conn != null) conn.disconnect();
			}

			// If document is null, the first getElementsByTagName call throws a
			// NullPointerException that the empty catch swallows. The list has already been
			// cleared, but nothing is broadcast.
			try {

				// 뉴스 목록 파싱하기.
				itemList.clear();
				NodeList nodeList = document.getElementsByTagName("DATA");
				for (int i = 0; i < nodeList.getLength(); i++) {
					Log.d("****************", "nodeList");
					// getElementsByTagName matches all descendants, so DATA elements at any depth
					// are collected in document order.
					Element element = (Element) nodeList.item(i);

					UserNewsParcerable userNewsData = new UserNewsParcerable();

					// 마지막 뉴스 ID
					Element LastID = (Element) (element.getElementsByTagName("a").item(0));
					// If the DATA element has no "a" child, LastID is null and this throws. The
					// empty catch then ends the whole parse, leaving itemList partly filled and
					// sending no broadcast; the same holds for every field below.
					NodeList LastID2 = LastID.getChildNodes();
					// An element with no child node stores "fail". For example, <a>12</a> gives
					// LastID "12", while <b/> gives NewsCode "fail".
					if (LastID2.item(0) != null) {
						userNewsData.setLastID(LastID2.item(0).getNodeValue());
						Log.d("setLastID", userNewsData.getLastID());
					} else {
						userNewsData.setLastID("fail");
					}

					// 뉴스 코드
					Element NewsCode = (Element) (element.getElementsByTagName("b").item(0));
					NodeList NewsCode2 = NewsCode.getChildNodes();
					if (NewsCode2.item(0) != null) {
						userNewsData.setNewsCode(NewsCode2.item(0).getNodeValue());
						Log.d("setNewsCode", userNewsData.getNewsCode());
					} else {
						userNewsData.setNewsCode("fail");
					}

					// 낚아챈 팀
					Element CatchTeam = (Element) (element.getElementsByTagName("c").item(0));
					NodeList CatchTeam2 = CatchTeam.getChildNodes();
					if (CatchTeam2.item(0) != null) {
						userNewsData.setCatchTeam(CatchTeam2.item(0).getNodeValue());
						Log.d("setCatchTeam", userNewsData.getCatchTeam());
					} else {
						userNewsData.setCatchTeam("fail");
					}

					// 낚아챈 팀 이름
					Element CatchTeamName = (Element) (element.getElementsByTagName("d").item(0));
					NodeList CatchTeamName2 = CatchTeamName.getChildNodes();
					if (CatchTeamName2.item(0) != null) {
						userNewsData.setCatchTeamName(CatchTeamName2.item(0).getNodeValue());
						Log.d("setCatchTeamName", userNewsData.getCatchTeamName());
					} else {
						userNewsData.setCatchTeamName("fail");
					}

					// 낚아채진 팀
					Element CatchedTeam = (Element) (element.getElementsByTagName("e").item(0));
					NodeList CatchedTeam2 = CatchedTeam.getChildNodes();
					if (CatchedTeam2.item(0) != null) {
						userNewsData.setCatchedTeam(CatchedTeam2.item(0).getNodeValue());
						Log.d("setCatchedTeam", userNewsData.getCatchedTeam());
					} else {
						userNewsData.setCatchedTeam("fail");
					}

					// 낚아채진 팀 이름.
					Element CatchedTeamName = (Element) (element.getElementsByTagName("f").item(0));
					NodeList CatchedTeamName2 = CatchedTeamName.getChildNodes();
					if (CatchedTeamName2.item(0) != null) {
						userNewsData.setCatchedTeamName(CatchedTeamName2.item(0).getNodeValue());
						Log.d("setCatchedTeamName", userNewsData.getCatchedTeamName());
					} else {
						userNewsData.setCatchedTeamName("fail");
					}

					// 낚아챈 팀이 훔친 머니.
					Element StolenMoney = (Element) (element.getElementsByTagName("g").item(0));
					NodeList StolenMoney2 = StolenMoney.getChildNodes();
					if (StolenMoney2.item(0) != null) {
						userNewsData.setStolenMoney(StolenMoney2.item(0).getNodeValue());
						Log.d("setStolenMoney", userNewsData.getStolenMoney());
					} else {
						userNewsData.setStolenMoney("fail");
					}

					// 보물찾은 사람.
					Element TresureFinder = (Element) (element.getElementsByTagName("h").item(0));
					NodeList TresureFinder2 = TresureFinder.getChildNodes();
					if (TresureFinder2.item(0) != null) {
						userNewsData.setTresureFinder(TresureFinder2.item(0).getNodeValue());
						Log.d("setTresureFinder", userNewsData.getTresureFinder());
					} else {
						userNewsData.setTresureFinder("fail");
					}

					// 보물 가치.
					Element TresureValue = (Element) (element.getElementsByTagName("i").item(0));
					NodeList TresureValue2 = TresureValue.getChildNodes();
					if (TresureValue2.item(0) != null) {
						userNewsData.setTresureValue(TresureValue2.item(0).getNodeValue());
						Log.d("setTresureValue", userNewsData.getTresureValue());
					} else {
						userNewsData.setTresureValue("fail");
					}

					// 이벤트 보물.
					Element EventTresure = (Element) (element.getElementsByTagName("j").item(0));
					NodeList EventTresure2 = EventTresure.getChildNodes();
					if (EventTresure2.item(0) != null) {
						userNewsData.setEventTresure(EventTresure2.item(0).getNodeValue());
						Log.d("setEventTresure", userNewsData.getEventTresure());
					} else {
						userNewsData.setEventTresure("fail");
					}

					// 남은 보물 개수.
					Element RemainTresureNum = (Element) (element.getElementsByTagName("k").item(0));
					NodeList RemainTresureNum2 = RemainTresureNum.getChildNodes();
					if (RemainTresureNum2.item(0) != null) {
						userNewsData.setRemainTresureNum(RemainTresureNum2.item(0).getNodeValue());
						Log.d("setRemainTresureNum", userNewsData.getRemainTresureNum());
					} else {
						userNewsData.setRemainTresureNum("fail");
					}

					// 남은 보물 가치.
					Element RemainTresureValue = (Element) (element.getElementsByTagName("l").item(0));
					NodeList RemainTresureValue2 = RemainTresureValue.getChildNodes();
					if (RemainTresureValue2.item(0) != null) {
						userNewsData.setRemainTresureValue(RemainTresureValue2.item(0).getNodeValue());
						Log.d("setRemainTresureValue", userNewsData.getRemainTresureValue());
					} else {
						userNewsData.setRemainTresureValue("fail");
					}

					// Rank 1위 팀 코드.
					Element CurFirstTeamCode = (Element) (element.getElementsByTagName("m").item(0));
					NodeList CurFirstTeamCode2 = CurFirstTeamCode.getChildNodes();
					if (CurFirstTeamCode2.item(0) != null) {
						userNewsData.setCurFirstTeamCode(CurFirstTeamCode2.item(0).getNodeValue());
						Log.d("setCurFirstTeamCode", userNewsData.getCurFirstTeamCode());
					} else {
						userNewsData.setCurFirstTeamCode("fail");
					}

					// Rank 1위 팀 가진 돈.
					Element CurFirstTeamMoney = (Element) (element.getElementsByTagName("n").item(0));
					NodeList CurFirstTeamMoney2 = CurFirstTeamMoney.getChildNodes();
					if (CurFirstTeamMoney2.item(0) != null) {
						userNewsData.setCurFirstTeamMoney(CurFirstTeamMoney2.item(0).getNodeValue());
						Log.d("setCurFirstTeamMoney", userNewsData.getCurFirstTeamMoney());
					} else {
						userNewsData.setCurFirstTeamMoney("fail");
					}

					// Rank 1위 팀 이름.
					Element CurFirstTeamName = (Element) (element.getElementsByTagName("o").item(0));
					NodeList CurFirstTeamName2 = CurFirstTeamName.getChildNodes();
					if (CurFirstTeamName2.item(0) != null) {
						userNewsData.setCurFirstTeamName(CurFirstTeamName2.item(0).getNodeValue());
						Log.d("setCurFirstTeamName", userNewsData.getCurFirstTeamName());
					} else {
						userNewsData.setCurFirstTeamName("fail");
					}

					// 꼴찌 팀코드.
					Element CurLastTeamCode = (Element) (element.getElementsByTagName("p").item(0));
					NodeList CurLastTeamCode2 = CurLastTeamCode.getChildNodes();
					if (CurLastTeamCode2.item(0) != null) {
						userNewsData.setCurLastTeamCode(CurLastTeamCode2.item(0).getNodeValue());
						Log.d("setCurLastTeamCode", userNewsData.getCurLastTeamCode());
					} else {
						userNewsData.setCurLastTeamCode("fail");
					}

					// 꼴찌 팀가진돈.
					Element CurLastTeamMoney = (Element) (element.getElementsByTagName("q").item(0));
					NodeList CurLastTeamMoney2 = CurLastTeamMoney.getChildNodes();
					if (CurLastTeamMoney2.item(0) != null) {
						userNewsData.setCurLastTeamMoney(CurLastTeamMoney2.item(0).getNodeValue());
						Log.d("setCurLastTeamMoney", userNewsData.getCurLastTeamMoney());
					} else {
						userNewsData.setCurLastTeamMoney("fail");
					}

					// 꼴찌 팀이름.
					Element CurLastTeamName = (Element) (element.getElementsByTagName("r").item(0));
					NodeList CurLastTeamName2 = CurLastTeamName.getChildNodes();
					if (CurLastTeamName2.item(0) != null) {
						userNewsData.setCurLastTeamName(CurLastTeamName2.item(0).getNodeValue());
						Log.d("setCurLastTeamName", userNewsData.getCurLastTeamName());
					} else {
						userNewsData.setCurLastTeamName("fail");
					}

					// 파싱한 현재 시간
					Element CurTime = (Element) (element.getElementsByTagName("s").item(0));
					NodeList CurTime2 = CurTime.getChildNodes();
					if (CurTime2.item(0) != null) {
						userNewsData.setCurTime(CurTime2.item(0).getNodeValue());
						Log.d("setCurTime", userNewsData.getCurTime());
					} else {
						userNewsData.setCurTime("fail");
					}

					// 관리자 코멘트
					Element AdminComment = (Element) (element.getElementsByTagName("t").item(0));
					NodeList AdminComment2 = AdminComment.getChildNodes();
					if (AdminComment2.item(0) != null) {
						userNewsData.setAdminComment(AdminComment2.item(0).getNodeValue());
						Log.d("setAdminComment", userNewsData.getAdminComment());
					} else {
						userNewsData.setAdminComment("fail");
					}

					// Each DATA element yields exactly one item, so the list order matches the
					// order of the DATA elements in the response.
					itemList.add(userNewsData);

				}

				// 내 팀정보 파싱하기
				NodeList nodeList2 = document.getElementsByTagName("CUR");
				// If the response has several CUR elements, each one overwrites the same four
				// strings, so the last one wins.
				for (int i = 0; i < nodeList2.getLength(); i++) {
					Element element = (Element) nodeList2.item(i);

					// 내 팀의 순위 받아오기.
					Element OurRank = (Element) (element.getElementsByTagName("a").item(0));
					NodeList OurRank2 = OurRank.getChildNodes();
					if (OurRank2.item(0) != null) {
						strOurRank = OurRank2.item(0).getNodeValue();
					} else {
						// The fallback here is "failed", unlike the "fail" used for news items and
						// missing preferences, so receivers comparing against a marker must check
						// for the right one.
						strOurRank = "failed";
					}
					Log.d("******strOurRank", strOurRank);

					// 내 팀의 가진 돈 받아오기.
					Element OurMoney = (Element) (element.getElementsByTagName("b").item(0));
					NodeList OurMoney2 = OurMoney.getChildNodes();
					if (OurMoney2.item(0) != null) {
						strOurMoney = OurMoney2.item(0).getNodeValue();
					} else {
						strOurMoney = "failed";
					}
					Log.d("******strOurMoney", strOurMoney);

					// 내 팀이 가진 보물 받아오기.
					Element OurTresure = (Element) (element.getElementsByTagName("c").item(0));
					NodeList OurTresure2 = OurTresure.getChildNodes();
					if (OurTresure2.item(0) != null) {
						strOurTresure = OurTresure2.item(0).getNodeValue();
					} else {
						strOurTresure = "failed";
					}
					Log.d("******strOurTresure", strOurTresure);

					// 이벤트 진행 여부 받아오기.

					Element EventStatus = (Element) (element.getElementsByTagName("d").item(0));
					NodeList EventStatus2 = EventStatus.getChildNodes();
					if (EventStatus2.item(0) != null) {
						strEventStatus = EventStatus2.item(0).getNodeValue();
					} else {
						strEventStatus = "failed";
					}
					Log.d("******strEventStatus", strEventStatus);
				}
				// Reached only when both loops finish without an exception, so a broadcast always
				// carries a fully parsed list. It runs inside the synchronized run, so no other
				// worker can change the data while the intent is built.
				BroadcastMyInfo();

			} catch (Exception e) {
			}

		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Cancelling the timer stops future ticks but does not interrupt a worker thread that is
	 * already running, so one more broadcast can still arrive.
	 */
	public void ServiceKill() {

		Log.d("UserNewsNet", "ServiceKill");
		// stopSelf(startId) has no effect if a newer start request has arrived since start_id was
		// stored. In that case the service keeps running, but its timer is still cancelled on the
		// next line.
		stopSelf(start_id);
		mTimer.cancel();

	}

	@Override
	public void onDestroy() {
		Log.d("UserNewsNet", "onDestroy");
		// Also cancelled here so the timer stops even when the service is destroyed without
		// ServiceKill. Calling cancel again after ServiceKill has no further effect.
		mTimer.cancel();

		super.onDestroy();
	}

	private String GetShared(String eName) {
		SharedPreferences pref = getSharedPreferences("pref", Activity.MODE_PRIVATE);
		// Reads from the private "pref" file and returns "fail" for any key that was never stored,
		// so the request always has a value for each of the four parameters.
		return pref.getString(eName, "fail");
	}
}
