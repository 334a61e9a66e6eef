/*
 * Runs the in-game screen of a QR scavenger game. Scanned codes are sent to the server, which
 * turns them into treasure finds, captures of other teams, penalty cards or a freeze release, and
 * the screen shows rank, coins, treasure count and the leading team. Round progress is a stage
 * string stored in CustomSharedPre under STAGE_CODE. StartRound fetches the server clock, and
 * checkRoundTime compares it with the stored round end times to show a tutorial dialog or a
 * countdown, then advances the stage and calls StartRound again. Live scores and news arrive as
 * broadcasts from UserNewsNetworkService and are handled by userNewsReceiver. Each server call is
 * an AsyncTask that POSTs form fields and parses an XML reply, reading its input from activity
 * fields.
 */
package com.welnoza.qrhunter.activity;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.integration.IntentIntegrator;
import com.google.zxing.client.android.integration.IntentResult;
import com.welnoza.qrhunter.R;
import com.welnoza.qrhunter.dialog.CustomDialog;
import com.welnoza.qrhunter.dialog.FinishDialog;
import com.welnoza.qrhunter.dialog.PenaltyCardDialog;
import com.welnoza.qrhunter.dialog.PeopleCaptureDialog;
import com.welnoza.qrhunter.dialog.TresureCaptureDialog;
import com.welnoza.qrhunter.service.IsRunningUserNewsService;
import com.welnoza.qrhunter.service.UserNewsNetworkService;
import com.welnoza.qrhunter.service.UserNewsParcerable;
import com.welnoza.qrhunter.utils.Constants;
import com.welnoza.qrhunter.utils.CustomCountDownTimer;
import com.welnoza.qrhunter.utils.CustomSharedPre;
import com.welnoza.qrhunter.utils.DateToMilliSec;
import com.welnoza.qrhunter.utils.DrawEventTextView;
import com.welnoza.qrhunter.utils.DrawNewsTextView;
import com.welnoza.qrhunter.utils.DrawTextView;
import com.welnoza.qrhunter.utils.TTS;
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
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Everything here runs on the main thread except the doInBackground bodies. Those read the URL
 * fields, the code fields and shared preferences, and write the Document fields.
 */
public class GameActivity extends AppCompatActivity {
	Button btnQR;
	Button btnFinish;

	TextView txtResultQR;
	private DrawTextView mRoundTimeView;
	private DrawTextView mOurTeamNameView;
	private DrawTextView mFirstNameView;
	private DrawTextView mOurRankView;
	private DrawTextView mOurCoinView;
	private DrawTextView mOurTresureView;

	private RelativeLayout relativeOurTeamName;
	private RelativeLayout relativeOurRanking;
	private RelativeLayout relativeOurCoin;
	private RelativeLayout relativeOurTresure;
	private RelativeLayout relativeRoundTime;
	private RelativeLayout relativeTopTeamName;

	Spinner spinnerRank;
	private ImageView imgRoundIndex;

	ArrayList<String> arraylistRank;
	ArrayAdapter<String> adapterRank;

	CustomDialog customdialog;

	/**
	 * Results of both treasure scans and people scans are shown through mTresureCaptureDialog.
	 * mPeopleCaptureDialog is used only when this team is caught, and mPenaltyCardDialog only for
	 * penalty-card scans.
	 */
	TresureCaptureDialog mTresureCaptureDialog;
	PeopleCaptureDialog mPeopleCaptureDialog;
	PenaltyCardDialog mPenaltyCardDialog;

	DisplayImageOptions options;
	ImageLoaderConfiguration config;
	ImageLoader imgLoaderReltive;
	RelativeLayout container;

	/**
	 * Each task stores its parsed reply in one of these fields before returning it.
	 * changeTeamStatusTask also writes docTresure, so that field is shared by two task types.
	 */
	Document docTresure = null;
	Document docPeople = null;
	Document docRank = null;
	Document docRoundTime = null;
	Document docCurTime = null;
	Document docSampleGameReset = null;

	/**
	 * Endpoints are built once in SetURL. urlCapturePeople is reassigned later by
	 * PeopleQRroundCheck and by news codes 6 and 7, so capturePeopleTask posts to whichever value
	 * is current when its background work runs.
	 */
	URL urlCaptureTresure, urlGetRankMoneyFinished;
	URL urlCapturePeople, urlReleaseFreeze, urlGetRank, urlGetRoundInfo,
	urlGetCurTime, urlSampleGameReset;

	private TTS tts;
	Vibrator vib;
	/**
	 * Replaced by the list carried in each news broadcast, so it holds only the most recent batch.
	 */
	private ArrayList<UserNewsParcerable> itemList = new ArrayList<UserNewsParcerable>();

	/**
	 * Handoff values for captureTresureTask and capturePeopleTask. They are set on the main thread
	 * right before execute(), and the task reads them when doInBackground runs, not when the task
	 * is created.
	 */
	String strTresureCode, strPeopleCode;
	String strEventStatus;

	/**
	 * Latest rank, money and treasure strings from the news broadcast. They stay null until a
	 * broadcast parses successfully, and finishGame and the R3T stage persist them.
	 */
	String strOurRank, strOurMoney, strOurTresure;
	String strFirstName, strFirstMoney;
	String strGetTresureValue, strGetPeopleValue;
	String popupCode;
	
	Handler offEventHandler = new Handler();

	/**
	 * With repeat index -1 in vibrate(), this plays once: a 200 ms wait, then three 500 ms buzzes
	 * separated by 200 ms pauses.
	 */
	long[] vibratepattern = { 200, 500, 200, 500, 200, 500 };

	IsRunningUserNewsService isRunningUserNewsService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game_activity);

		// URLs must exist before any task is started below, because SetInitValue and the dialog
		// callbacks can launch network tasks.
		SetURL();
		txtResultQR = (TextView) findViewById(R.id.txtResultQR);

		container = (RelativeLayout) findViewById(R.id.container);

		// The loading, empty and failure images are all the same drawable. A
		// RoundedBitmapDisplayer radius of 0 gives square corners.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_launcher_background)
				.showImageForEmptyUri(R.drawable.ic_launcher_background)
				.showImageOnFail(R.drawable.ic_launcher_background)
				.cacheInMemory(true).cacheOnDisk(true)
				.considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(0)).build();

		// A 50 MB disk cache with MD5-hashed file names and LIFO queueing, so the most recently
		// requested image loads first.
		config = new ImageLoaderConfiguration.Builder(this)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.diskCacheSize(50 * 1024 * 1024)
				.tasksProcessingOrder(QueueProcessingType.LIFO).writeDebugLogs()
				.build();

		// The singleton must be initialised before the loadImage call below, or the library
		// rejects the request.
		ImageLoader.getInstance().init(config);

		ImageLoader.getInstance().loadImage(
				"drawable://2130837592",
				new SimpleImageLoadingListener() {
					@SuppressWarnings("deprecation")
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						super.onLoadingComplete(imageUri, view, loadedImage);
						container.setBackgroundDrawable(new BitmapDrawable(
								loadedImage));
					}
				});

		relativeRoundTime = (RelativeLayout) findViewById(R.id.relativeRoundTime);
		mRoundTimeView = new DrawTextView(getApplicationContext());
		SetView(relativeRoundTime, mRoundTimeView);
		mRoundTimeView.setTextSize(100);
		mRoundTimeView.setColor("#ffffff");

		imgRoundIndex = (ImageView) findViewById(R.id.imgRoundIndex);

		spinnerRank = (Spinner) findViewById(R.id.spinnerRank);
		// Index 0 is an empty placeholder row. getRankTask rebuilds the list with the same
		// placeholder first and then one row per rank entry.
		arraylistRank = new ArrayList<String>();
		arraylistRank.add("");
		adapterRank = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, arraylistRank);
		spinnerRank.setAdapter(adapterRank);
		// Each finger lift on the spinner refreshes the rank list from the server.
		spinnerRank.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, final MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					new getRankTask().execute();
					break;
				}
				// Returning false leaves the touch unconsumed, so the spinner still opens its
				// dropdown normally while the refresh runs.
				return false;
			}
		});

		relativeOurTeamName = (RelativeLayout) findViewById(R.id.relativeOurTeamName);
		mOurTeamNameView = new DrawTextView(getApplicationContext());
		SetView(relativeOurTeamName, mOurTeamNameView);
		mOurTeamNameView.setTextSize(70);
		mOurTeamNameView.setColor("#ffffff");
		// Shows the stored team code followed by a localized suffix.
		mOurTeamNameView.setText(CustomSharedPre.GetShared(
				getApplicationContext(), "USER_TEAM_CODE")
				+ getResources().getString(R.string.txtGameTeamName));

		relativeOurRanking = (RelativeLayout) findViewById(R.id.relativeOurRanking);
		mOurRankView = new DrawTextView(getApplicationContext());
		mOurRankView.setTextSize(100);
		mOurRankView.setColor("#ffffff");
		SetView(relativeOurRanking, mOurRankView);

		relativeOurCoin = (RelativeLayout) findViewById(R.id.relativeOurCoin);
		mOurCoinView = new DrawTextView(getApplicationContext());
		mOurCoinView.setTextSize(200);
		mOurCoinView.setColor("#ffffff");
		SetView(relativeOurCoin, mOurCoinView);

		relativeOurTresure = (RelativeLayout) findViewById(R.id.relativeOurTresure);
		mOurTresureView = new DrawTextView(getApplicationContext());
		mOurTresureView.setTextSize(100);
		mOurTresureView.setColor("#ffffff");
		SetView(relativeOurTresure, mOurTresureView);

		relativeTopTeamName = (RelativeLayout) findViewById(R.id.relativeTopTeamName);
		mFirstNameView = new DrawTextView(getApplicationContext());
		mFirstNameView.setTextSize(65);
		mFirstNameView.setColor("#ffffff");
		SetView(relativeTopTeamName, mFirstNameView);

		btnQR = (Button) findViewById(R.id.btnQR);
		btnQR.setEnabled(true);

		btnFinish = (Button) findViewById(R.id.btnFinish);
		// The finish button is shown only when SECRET_CODE is "treasure". finishGame also makes it
		// visible at game end.
		if (CustomSharedPre.GetShared(GameActivity.this, "SECRET_CODE")
				.equals("treasure"))
			btnFinish.setVisibility(View.VISIBLE);
		else
			btnFinish.setVisibility(View.INVISIBLE);

		vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		customdialog = new CustomDialog(GameActivity.this);

		// Fired by the tutorial dialog. The stage is first moved from its tutorial code to the
		// matching round code, and only then is StartRound called, so the next clock fetch lands
		// on the round rather than the same tutorial again.
		customdialog
		.setOnSampleReceivedEvent(new CustomDialog.DialogEventListener() {
			@Override
			public void onReceivedEvent() {
				Log.d("onReceivedEvent", "customdialog");
				checkTutoNextRound();
				StartRound();
			}
		});

		mPeopleCaptureDialog = new PeopleCaptureDialog(GameActivity.this);
		// When the caught-team popup closes, scanning is re-enabled locally and the server is
		// asked to release the freeze.
		mPeopleCaptureDialog.setOnSampleReceivedEvent(new PeopleCaptureDialog.DialogEventListener()
					{
						@Override
						public void onReceivedEvent() 
						{
							Log.d("onReceivedEvent", "mPeopleCaptureDialog");
							btnQR.setEnabled(true);
							new changeTeamStatusTask().execute();
						}
					}
				);

		mPenaltyCardDialog = new PenaltyCardDialog(GameActivity.this);
		mPenaltyCardDialog.setOnSampleReceivedEvent(new PenaltyCardDialog.DialogEventListener() 
					{
						@Override
						public void onReceivedEvent() 
						{
							Log.d("onReceivedEvent", "mPenaltyCardDialog");
							btnQR.setEnabled(true);
						}
					}
				);
		// The dialogs are created before SetInitValue because the round flow it starts may open
		// one as soon as the clock reply arrives.
		mTresureCaptureDialog = new TresureCaptureDialog(GameActivity.this);
		isRunningUserNewsService = new IsRunningUserNewsService(GameActivity.this);
		SetInitValue();
		ServiceStart();
		SyncServer();
	}

	/**
	 * Makes the drawn text view fill its host layout. The RelativeLayout params match the parent
	 * in both directions.
	 */
	private void SetView(RelativeLayout relativeLayout, DrawTextView drawTextView) {
		LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		drawTextView.setLayoutParams(params);
		relativeLayout.addView(drawTextView);

	}

	private void SetEventView(RelativeLayout relativeLayout,
			DrawEventTextView drawTextView) {
		LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		drawTextView.setLayoutParams(params);
		relativeLayout.addView(drawTextView);

	}

	private void SetNewsView(RelativeLayout relativeLayout,
			DrawNewsTextView drawTextView) {
		LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		drawTextView.setLayoutParams(params);
		relativeLayout.addView(drawTextView);

	}

	/**
	 * Registers the news receiver, then starts the news service in both branches. If the service
	 * is already running, it is stopped through its static instance first, so a fresh instance is
	 * started either way.
	 */
	private void ServiceStart()
	{
		Log.d("ServiceStart", "1111111111111");
		// Listens for broadcasts with this action string. The receiver is unregistered in
		// finishGame and onDestroy.
		registerReceiver(userNewsReceiver, new IntentFilter("com.welnoza.qrhunter"));

		if (isRunningUserNewsService.isRunningService() == false) 
		{
			Log.d("ServiceStart", "222222222222");
			Intent userNewsService_intent = new Intent(GameActivity.this, UserNewsNetworkService.class);
			startService(userNewsService_intent);
		} 
		else
		{
			Log.d("ServiceStart", "33333333333333");
			UserNewsNetworkService.mService.ServiceKill();
			Intent userNewsService_intent = new Intent(GameActivity.this, UserNewsNetworkService.class);
			startService(userNewsService_intent);
		}

	}
	/**
	 * Handles one news broadcast. It updates the score views, ends the game on status "3", then
	 * processes each news item in order, and finally shows the leading team from the last item.
	 */
	private final BroadcastReceiver userNewsReceiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Read outside any try block, so it is evaluated before the numeric parsing below.
			strEventStatus = intent.getExtras().getString("EVENT_STATUS");
			try
			{
				// All three values are parsed first. If any one is missing or non-numeric, the
				// exception skips all three view updates and the string fields keep their old
				// values.
				double ourTeamRank = Double.valueOf(intent.getExtras().getString("OUR_TEAM_RANK"));
				double ourTeamMoney = Double.valueOf(intent.getExtras().getString("OUR_TEAM_MONEY"));
				double ourTeamTresure = Double.valueOf(intent.getExtras().getString("OUR_TEAM_TRESURE"));

				strOurRank = intent.getExtras().getString("OUR_TEAM_RANK");
				strOurMoney = intent.getExtras().getString("OUR_TEAM_MONEY");
				strOurTresure = intent.getExtras().getString("OUR_TEAM_TRESURE");
				// Values are truncated toward zero by the int cast. For example, rank "3.0" shows
				// "3" plus the rank suffix, money "12500.7" shows "12500", and treasure "4" with
				// TOTAL_TRE "10" shows "4/10".
				mOurRankView.setText(String.valueOf((int) ourTeamRank)+ getResources().getString(R.string.txtGameTeamRank));
				mOurCoinView.setText(String.valueOf((int) ourTeamMoney));
				mOurTresureView.setText(String.valueOf((int) ourTeamTresure)+ "/" + CustomSharedPre.GetShared(getApplicationContext(),"TOTAL_TRE"));

			}
			catch(Exception ex){}

			// Status "3" ends the game. Processing still continues with the news list below, on
			// the same broadcast.
			if(strEventStatus.equals("3"))
			{
				Log.d("userNewsReceiver", "4444444444444");							
				finishGame();
			}

			try
			{
				itemList.clear();
			}
			catch(Exception ex){}

			// The list from the intent replaces the field. Clearing the old list just before only
			// empties the previous batch.
			itemList = intent.getParcelableArrayListExtra("USER_NEWS_LIST");

			Log.d("itemList", String.valueOf(itemList.size()));
			try
			{
				// A non-numeric news code or amount throws inside this single try, which stops the
				// remaining items and skips the leader update after the loop.
				for(int i=0; i<itemList.size(); i++)
				{
					Log.d("userNewsReceiver", "5555555555");
					// The highest news id seen is remembered for each item, whatever its code.
					SetLastID(itemList.get(i).getLastID());
					switch (Integer.valueOf(itemList.get(i).getNewsCode())) 
					{
					// Code 0 is a release: it applies only if the released team is ours.
					case 0:
						CheckRelease(itemList.get(i).getCatchedTeam(), CustomSharedPre.GetShared(getApplicationContext(), "USER_UNIQUE_CODE"));
						break;
					// Code 2 is a capture: CheckCatched reacts only if the caught team is ours.
					// The amount is parsed as a double, so a non-numeric value aborts the loop.
					case 2:			
						Log.d("userNewsReceiver", "77777777777777");
						CheckCatched(itemList.get(i).getCatchedTeam(), CustomSharedPre.GetShared(getApplicationContext(), "USER_UNIQUE_CODE"), itemList.get(i).getCatchTeam(), Double.valueOf(itemList.get(i).getStolenMoney()), itemList.get(i).getCatchTeamName(), itemList.get(i).getCatchedTeamName());
						SetPeopleNews(itemList.get(i).getCatchTeamName(), itemList.get(i).getCatchedTeamName(), Double.valueOf(itemList.get(i).getStolenMoney()), i);
						break;
					case 1:
						Log.d("userNewsReceiver", "6666666666");	
						SetTresureNews(itemList.get(i).getTresureFinder(), Double.valueOf(itemList.get(i).getTresureValue()), i);
						break;
					// Codes 3 to 5 are server events announced by speech through TTS and passed to
					// SetEventText.
					case 3: 
						tts = new TTS(GameActivity.this, "우리팀 플링이 50000 증가했습니다. 힘내세요.");
						SetEventText("우리팀 플링이 50000 증가했습니다.", 0);

						break;
					case 4:  
						tts = new TTS(GameActivity.this, "트레저 더블타임. 지금부터 찾는 보물은 가치가 2배입니다.");
						SetEventText("트레저 더블 타임 시작.", 0);
						break;
					case 5:
						tts = new TTS(GameActivity.this, "트레저 더블 타임이 종료되었습니다.");
						SetEventText("트레저 더블 타임 종료.", 0);
						break;
					// Code 6 switches captures to the same endpoint that PeopleQRroundCheck uses
					// in R3. Code 7 switches back to the R2 endpoint, but only until the next
					// people scan, which picks its endpoint from the stage again.
					case 6: 
						urlCapturePeople = new URL("http://www.qrhunter-server.example/qrhunter/php/qrh_user_capture_people_upper_rank.php");
						tts = new TTS(GameActivity.this, "역전 찬스타임. 지금부터 자기팀보다 등수가 높은 팀만 캡쳐할 수 있습니다.");
						SetEventText("역전 찬스타임 시작.", 0);
						break;
					case 7:
						urlCapturePeople = new URL("http://www.qrhunter-server.example/qrhunter/php/qrh_user_capture_people.php");
						tts = new TTS(GameActivity.this, "역전 찬스타임이 종료되었습니다.");
						SetEventText("역전 찬스타임 종료.", 0);
						break;

					}
				}
				// The leader shown comes from the last item in the batch. An empty list makes
				// get(-1) throw, which is caught, so the leader view keeps its previous text.
				strFirstName = itemList.get((itemList.size()) - 1).getCurFirstTeamCode();
				mFirstNameView.setText(strFirstName + getResources().getString(R.string.txtTeamCodeUser));
			}
			catch(Exception ex){}
		}
	};

	/**
	 * Reacts to another team catching ours. It acts only when the caught team's code equals our
	 * USER_UNIQUE_CODE and the capture dialog is not already showing, so repeated news for the
	 * same capture does not stack popups.
	 */
	private void CheckCatched(String catchedTeam, String ourUserUnique, String catchTeam, double stolenMoney, String catchTeamName, String catchedTeamName)
	{
		Log.d("userNewsReceiver", "8888888888");
		if(catchedTeam.equals(ourUserUnique))
		{
			String msgPopup1, msgPopup2;
			// Builds the popup text. For example, a stolen amount of 3000.9 appears as "3000"
			// because of the int cast.
			msgPopup1 = getResources().getString(R.string.txtGameCatchedFirst)+" "+catchTeamName+" " +getResources().getString(R.string.txtGameCatchedMiddle);
			msgPopup2 = getResources().getString(R.string.txtGameReduceFirst)+String.valueOf((int) stolenMoney)+getResources().getString(R.string.txtGameReduceMiddle);
			Log.d("userNewsReceiver", "99999999999");				
			if(!mPeopleCaptureDialog.isDialog())
			{
				Log.d("userNewsReceiver", "10101010101010");
				mPeopleCaptureDialog.closeDialog();
				mPeopleCaptureDialog.CapturePeople(msgPopup1, msgPopup2);
				SetEventText(msgPopup2, 0);
				// Scanning stays disabled until a release arrives: news code 0, a "MasterTag"
				// scan, the recovery button, or the capture dialog's close event.
				btnQR.setEnabled(false);		
				// Calls mFinish on the scanner activity held in CaptureActivity's static mContext.
				vib.vibrate(vibratepattern, -1);
				((CaptureActivity)CaptureActivity.mContext).mFinish();
			}
		}
	}

	/**
	 * Undoes a capture of our team. It re-enables scanning, asks the server to clear the freeze,
	 * and closes the capture popup if it is open.
	 */
	private void CheckRelease(String catchedTeam, String ourUserUnique)
	{
		Log.d("CheckRelease", "8888888888");
		if(catchedTeam.equals(ourUserUnique))
		{			
			btnQR.setEnabled(true);
			new changeTeamStatusTask().execute();
			Log.d("CheckRelease", "99999999999");
			if(mPeopleCaptureDialog.isDialog() == true)
			{
				Log.d("CheckRelease", "10101010101010");
				mPeopleCaptureDialog.closeDialog();
			}
		}
	}

	/**
	 * Stores the id only when it is larger than the stored LAST_NEWS_ID. For example, stored "12"
	 * with incoming "15" stores "15", while incoming "9" leaves it alone. If either value is not
	 * an integer, the exception is swallowed and nothing is written.
	 */
	private void SetLastID(String strLastID)
	{
		try
		{
			if(Integer.valueOf(strLastID)> Integer.valueOf(CustomSharedPre.GetShared(getApplicationContext(), "LAST_NEWS_ID")))
				CustomSharedPre.putSharedPreference(getApplicationContext(), "LAST_NEWS_ID", strLastID);
		}
		catch(Exception ex){}
	}

	/**
	 * Decides how the round flow resumes on entry. A stage read as "fail" starts from the first
	 * tutorial, and any other stage resumes by fetching the clock.
	 */
	private void SetInitValue() 
	{	
		String strStageCode = "";

		strStageCode = CustomSharedPre.GetShared(getApplicationContext(), "STAGE_CODE");
		Log.d("****strStageCode", strStageCode);

		// A finished stage is removed and then read again, so whatever GetShared returns after
		// removal decides the branch below.
		if(strStageCode.equals("FINISH"))
		{
			CustomSharedPre.removePreferences(GameActivity.this, "STAGE_CODE");
			strStageCode = CustomSharedPre.GetShared(getApplicationContext(), "STAGE_CODE");
		}
		if(strStageCode.equals("fail"))
			FirstRound();
		else
			StartRound();
	}

	/**
	 * Each stage step goes through here, so every step re-syncs against the server clock before
	 * checkRoundTime runs.
	 */
	private void StartRound()
	{
		new getCurTimeTask().execute();
	}
	/**
	 * Resets the news cursor and the stage to the first tutorial, then fetches the round schedule
	 * and the clock.
	 */
	private void FirstRound()
	{
		CustomSharedPre.putSharedPreference(getApplicationContext(), "LAST_NEWS_ID", "0");
		CustomSharedPre.putSharedPreference(getApplicationContext(), "STAGE_CODE", "R1T");
		// On the default serial executor, execute() runs these two tasks one after the other in
		// this order, so the round times are fetched before the clock reply triggers
		// checkRoundTime.
		new getRoundInfoTask().execute();
		new getCurTimeTask().execute();
	}

	/**
	 * If any URL is malformed, the fields after it stay null. The exception is only printed.
	 */
	private void SetURL() 
	{
		try {
			urlCaptureTresure = new URL("http://www.qrhunter-server.example/qrhunter/php/qrh_user_capture_tresure.php");
			urlCapturePeople = new URL("http://www.qrhunter-server.example/qrhunter/php/qrh_user_capture_people.php");
			urlReleaseFreeze = new URL("http://www.qrhunter-server.example/qrhunter/php/qrh_user_release_freeze.php");
			urlGetRank = new URL("http://www.qrhunter-server.example/qrhunter/php/qrh_user_get_rank.php");
			urlGetRoundInfo = new URL("http://www.qrhunter-server.example/qrhunter/php/qrh_user_get_round_info.php");
			urlGetCurTime = new URL("http://www.qrhunter-server.example/qrhunter/php/qrh_user_get_cur_time.php");
			urlGetRankMoneyFinished = new URL("http://www.qrhunter-server.example/qrhunter/php/qrh_user_get_rank_money_finished.php");
			urlSampleGameReset = new URL("http://www.qrhunter-server.example/qrhunter/php/qrh_sample_game_finish.php");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Launches the ZXing scanner. The result comes back through onActivityResult.
	 */
	public void btnQR(View v) {	
		IntentIntegrator.initiateScan(this);
	}

	/**
	 * A manual release: it re-enables scanning immediately and asks the server to clear the
	 * freeze.
	 */
	public void btnRecovery(View v) {	
		btnQR.setEnabled(true);
		new changeTeamStatusTask().execute();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Handles the scanner result. Fixed control codes are checked first, and any other text is
	 * looked up as a people code or a treasure code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) 
	{		
		// Returns null when the result is not from the scanner request, which the null check below
		// relies on.
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText("", ""));		
		clipboard.getText().toString();

		if (scanResult != null && scanResult.getContents() != null) 
		{
			String strResultQR = scanResult.getContents();

			// The master tag releases our team's freeze without any round checks.
			if(strResultQR.equals("MasterTag")) 
			{
				new changeTeamStatusTask().execute();
				btnQR.setEnabled(true);
			}
			else 
			{
				// The two penalty codes disable scanning and open a penalty dialog, using the
				// yellow and red durations from Constants respectively.
				if(strResultQR.equals("SuccessMissionD"))
				{
					tts = new TTS(GameActivity.this,"경고카드를 받았습니다. 10초 동안 캡쳐 할 수 없습니다.");
					btnQR.setEnabled(false);
					mPenaltyCardDialog.closeDialog();
					mPenaltyCardDialog.PenaltyCard(Constants.TIME_PENALTY_YELLOW);
				}
				else if(strResultQR.equals("FinalLoc"))
				{
					tts = new TTS(GameActivity.this,"경고카드를 받았습니다.20초 동안 캡쳐 할 수 없습니다.");
					btnQR.setEnabled(false);
					mPenaltyCardDialog.closeDialog();
					mPenaltyCardDialog.PenaltyCard(Constants.TIME_PENALTY_RED);
				}
				else
					CheckTextPeopleOrTresure(strResultQR);
			}		
		}
	}

	/**
	 * People codes are checked before treasure codes, so a value present in both maps is treated
	 * as a people capture.
	 */
	private void CheckTextPeopleOrTresure(String strResultQR)
	{
		String strStageCode;
		strStageCode = CustomSharedPre.GetShared(getApplicationContext(), "STAGE_CODE");

		if (Constants.QR_USER_HASH_MAP.containsKey(strResultQR)) 
			PeopleQRroundCheck(strStageCode, strResultQR);
		else if (Constants.QR_TRESURE_HASH_MAP.containsKey(strResultQR)) 
		{
			strTresureCode = strResultQR;
			new captureTresureTask().execute();
		}
		else
			Toast.makeText(GameActivity.this, R.string.txtGameStrangeQR, Toast.LENGTH_LONG).show();

	}

	/**
	 * Capturing people depends on the stage. R1 only shows a rule message, R2 uses the standard
	 * capture endpoint, and R3 uses the upper-rank endpoint. Tutorial stages and any other stage
	 * do nothing.
	 */
	private void PeopleQRroundCheck(String strRound, String strPeopleCode)
	{
		if (strRound.equals("R1")) 
		{
			Toast.makeText(GameActivity.this, R.string.txtGameFirstRule, Toast.LENGTH_LONG).show();
		} 
		else if (strRound.equals("R2")) 
		{
			// The field must be set before execute(), because the task reads strPeopleCode instead
			// of taking a parameter.
			this.strPeopleCode = strPeopleCode;
			try {
				urlCapturePeople = new URL("http://www.qrhunter-server.example/qrhunter/php/qrh_user_capture_people.php");
			} catch (Exception ex) {
			}
			new capturePeopleTask().execute();
		} 
		else if (strRound.equals("R3")) 
		{
			this.strPeopleCode = strPeopleCode;
			try {
				urlCapturePeople = new URL(
						"http://www.qrhunter-server.example/qrhunter/php/qrh_user_capture_people_upper_rank.php");
			} catch (Exception ex) {
			}
			new capturePeopleTask().execute();
		}
	}
	/**
	 * Dispatches on the stage code. Tutorial stages (R1T, R2T, R3T) show a dialog until their end
	 * time, and playing stages (R1, R2, R3) show the round image and a countdown, each naming the
	 * stage that follows. Any other code, such as FINISH, matches no branch.
	 */
	private void checkRoundTime(String strRound)
	{
		if (strRound.equals("R1T"))
		{
			Log.d("checkRoundTime", "R1T");
			setRoundTutorial("R1T", "R1T_TIME", "R1");
		}
		else if (strRound.equals("R1"))
		{
			imgRoundIndex.setBackgroundResource(R.drawable.img_round_one);
			setRound("R1_TIME", "R2T");
		}
		else if (strRound.equals("R2T"))
		{
			setRoundTutorial("R2T", "R2T_TIME", "R2");
		}
		else if (strRound.equals("R2"))
		{
			imgRoundIndex.setBackgroundResource(R.drawable.img_round_two);
			setRound("R2_TIME", "R3T");
		}
		else if (strRound.equals("R3T"))
		{
			// Our latest rank is saved at the start of the last tutorial.
			CustomSharedPre.putSharedPreference(getApplicationContext(), "OUR_RANK", strOurRank);
			setRoundTutorial("R3T", "R3T_TIME", "R3");
		}						
		else if (strRound.equals("R3"))
		{
			imgRoundIndex.setBackgroundResource(R.drawable.img_round_three);
			setRound("R3_TIME", "FINISH");
			// For the "treasure" secret code, the game is also reset on the server when R3 starts.
			// That task's completion calls finishGame unless the activity is finishing.
			if(CustomSharedPre.GetShared(GameActivity.this, "SECRET_CODE").equals("treasure"))
				new resetSampleGameTask().execute();
		}
	}

	/**
	 * Counts down to the stored end time of the current round. When the countdown ends it stores
	 * the next stage and either finishes the game (FINISH) or restarts the clock check.
	 */
	private void setRound(final String strCurRoundCode, final String strNextRoundCode)
	{
		// Both times are read from preferences, so the remaining time is relative to the server
		// clock last fetched by getCurTimeTask, not the device clock.
		long remainTime = CalcCountDownTime(CustomSharedPre.GetShared(getApplicationContext(), strCurRoundCode), CustomSharedPre.GetShared(getApplicationContext(), "CUR_TIME"));
		if(remainTime > 0)
		{
			mRoundTimeView.setVisibility(View.VISIBLE);
			// Ticks every 1000 ms and draws into mRoundTimeView.
			CustomCountDownTimer endTimer = new CustomCountDownTimer(remainTime,1000, mRoundTimeView);
			endTimer.setOnSampleReceivedEvent(new CustomCountDownTimer.FinishEventListener() 
			{
				@Override
				public void onReceivedEvent() 
				{
					CustomSharedPre.putSharedPreference(getApplicationContext(), "STAGE_CODE", strNextRoundCode);
					mRoundTimeView.setVisibility(View.INVISIBLE);
					if(strNextRoundCode.equals("FINISH"))
					{
						Log.d("setRound", "FINISH");
						finishGame();
					}
					else
						StartRound();
				}
			});
			endTimer.start();
		}
		else
		{
			// When the round is already over, the stage advances and the clock is fetched again.
			// An app opened late therefore steps through each elapsed stage, one server round trip
			// per stage.
			CustomSharedPre.putSharedPreference(getApplicationContext(),"STAGE_CODE", strNextRoundCode);
			mRoundTimeView.setVisibility(View.INVISIBLE);
			StartRound();
		}
	}
	/**
	 * Shows the tutorial dialog for strCode with the remaining time, or skips straight to the
	 * round code tutoCode once that time has passed. Advancing after the dialog happens in its
	 * callback through checkTutoNextRound.
	 */
	private void setRoundTutorial(String strCode, String strRemainedCode, String tutoCode)
	{
		long remainingTime = CalcCountDownTime(CustomSharedPre.GetShared(getApplicationContext(), strRemainedCode), CustomSharedPre.GetShared(getApplicationContext(), "CUR_TIME"));
		if(remainingTime > 0)
		{
			// Any open tutorial dialog is closed before a new one opens, so only one is shown.
			customdialog.closeDialog();
			customdialog.roundDialog(strCode, remainingTime);
		}
		else
		{
			CustomSharedPre.putSharedPreference(getApplicationContext(),"STAGE_CODE", tutoCode);
			StartRound();
		}
	}

	/**
	 * Ends the game on this device. It announces the end, saves rank and money, shows the finish
	 * dialog, wipes the "pref" file, locks scanning, and stops the news service and receiver.
	 */
	private void finishGame() 
	{
		SetEventText(getResources().getString(R.string.txtGameFinishReturnStart), 1);
		tts = new TTS(GameActivity.this, getResources().getString(R.string.txtGameFinishReturnStart));
		CustomSharedPre.putSharedPreference(getApplicationContext(), "OUR_RANK", strOurRank);
		CustomSharedPre.putSharedPreference(getApplicationContext(), "OUR_TEAM_MONEY", strOurMoney);

		FinishDialog mFinishDialog = new FinishDialog(GameActivity.this);
		mFinishDialog.finishDialog();

		// commit() writes synchronously and clears every key in the private "pref" file.
		SharedPreferences pref = getSharedPreferences("pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		editor.clear();
		editor.commit();

		btnFinish.setVisibility(View.VISIBLE);
		btnQR.setEnabled(false);

		// Unregistering a receiver that is not registered throws IllegalArgumentException. The
		// catch lets finishGame run more than once and lets onDestroy repeat this step.
		try
		{
			if(isRunningUserNewsService.isRunningService())
			{
				UserNewsNetworkService.mService.ServiceKill();
			}
			unregisterReceiver(userNewsReceiver);
		}
		catch(Exception ex){}
	}

	/**
	 * Sends a scanned treasure code and shows the outcome. The reply is one or more TRESURE
	 * elements with a VALUE child.
	 */
	private class captureTresureTask extends AsyncTask<Void, Void, Document> {
		@Override
		protected Document doInBackground(Void... voids) {

			if (isCancelled())
				return null;

			try {
				// The form body carries the secret code, event code, our unique code and the
				// treasure code taken from strTresureCode.
				StringBuffer localStringBuffer = new StringBuffer();
				localStringBuffer
						.append("SECRET_CODE")
						.append("=")
						.append(CustomSharedPre.GetShared(
								getApplicationContext(),
								"SECRET_CODE"))
						.append("&")
						.append("EVENT_CODE")
						.append("=")
						.append(CustomSharedPre.GetShared(
								getApplicationContext(),
								"EVENT_CODE"))
						.append("&")
						.append("USER_UNIQUE_CODE")
						.append("=")
						.append(CustomSharedPre.GetShared(
								getApplicationContext(),
								"USER_UNIQUE_CODE"))
						.append("&").append("TRESURE_CODE")
						.append("=").append(strTresureCode);

				// This POST pattern is repeated by every task. The form is written as UTF-8, then
				// the response stream is parsed as XML. Any exception, whether network, HTTP or
				// parse, results in null.
				HttpURLConnection cc = (HttpURLConnection) urlCaptureTresure
						.openConnection();
				cc.setDefaultUseCaches(false);
				cc.setDoInput(true);
				cc.setDoOutput(true);
				cc.setDefaultUseCaches(false);
				cc.setRequestMethod("POST");
				cc.setRequestProperty("content-type",
						"application/x-www-form-urlencoded");
				OutputStreamWriter sw = new OutputStreamWriter(
						cc.getOutputStream(), "UTF-8");
				PrintWriter pw = new PrintWriter(sw);
				pw.write(localStringBuffer.toString());
				pw.flush();
				InputStreamReader tmp = new InputStreamReader(
						cc.getInputStream(), "UTF-8");
				DocumentBuilderFactory dbf = DocumentBuilderFactory
						.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				docTresure = db.parse(new InputSource(tmp));
				cc.disconnect();

			} catch (Exception e) 
			{
				// A null result makes onPostExecute show the network error toast.
				Log.e("log_tag ******", "Error in http connection SearchBook "
						+ e.toString());
				docTresure = null;
			}

			return docTresure;
		}

		@Override
		protected void onPostExecute(Document doc) 
		{
			if (doc == null) {
				Toast.makeText(GameActivity.this, R.string.txtRegiToastNetStrange, Toast.LENGTH_LONG).show();
				return;
			}
			// If several TRESURE elements exist, the last one wins. If there are none,
			// strGetTresureValue keeps the value from the previous scan.
			NodeList datalist = doc.getElementsByTagName("TRESURE");

			for (int i = 0; i < datalist.getLength(); i++) 
			{
				Element datas = (Element) datalist.item(i);
				NodeList data_items = datas.getElementsByTagName("VALUE");
				Element data_item = (Element) data_items.item(0);
				NodeList data_item2 = data_item.getChildNodes();

				if (data_item2.item(0) != null)
					strGetTresureValue = data_item2.item(0).getNodeValue();
				else
					strGetTresureValue = "failed";
				Log.d("strGetTresureValue", strGetTresureValue);
			}

			try
			{
				// "c" and "d" are status codes. Anything else is parsed as a number, and a
				// non-numeric value such as "failed" throws and is swallowed, so nothing is shown.
				if (strGetTresureValue.equals("c")) 
				{
					Toast.makeText(GameActivity.this, R.string.txtGameStrangeStatus, Toast.LENGTH_LONG).show();
					tts = new TTS(GameActivity.this, getResources().getString(R.string.txtGameStrangeStatus));
				}
				else if (strGetTresureValue.equals("d")) 
				{
					strGetTresureValue = getResources().getString(R.string.txtGameAlreadyFoundTre);
					popupCode = "TresureAlready";
					mTresureCaptureDialog.tresureDialog(popupCode,strGetTresureValue);
				}
				else
				{
					// Fractions are truncated. For example, "1500.0" shows "1500" plus the
					// coin-increase text with popup code TresurePlus, "-300" gives TresureMinus,
					// and "0" gives TresureZero.
					int tresureValue = (int) Double.valueOf(strGetTresureValue).doubleValue();
					if (tresureValue > 0) 
					{
						strGetTresureValue = String.valueOf(tresureValue) + " "+ getResources().getString(R.string.txtGameIncreaseCoin);
						popupCode = "TresurePlus";
						mTresureCaptureDialog.tresureDialog(popupCode,strGetTresureValue);
					} 
					else if (tresureValue < 0) 
					{
						strGetTresureValue = String.valueOf(tresureValue) + getResources().getString(R.string.txtGameDecreaseCoin);
						popupCode = "TresureMinus";
						mTresureCaptureDialog.tresureDialog(popupCode,strGetTresureValue);
					} 
					else if (tresureValue == 0) 
					{
						strGetTresureValue = getResources().getString(R.string.txtGameNothing);
						popupCode = "TresureZero";
						mTresureCaptureDialog.tresureDialog(popupCode,strGetTresureValue);
					}
				}
			}
			catch(Exception ex){}

		}

		protected void onCancelled() {
		};
	}

	private void SetEventText(String eventText, int IsSetEnd)
	{  
		if(IsSetEnd == 0)
		{
			offEventHandler.postDelayed(offEventThread,3000);
		}
	}

	Runnable offEventThread = new Runnable() 
	{
		public void run() 
		{
			offEventHandler.removeCallbacks(offEventThread);
			return;
		}
	};
	/**
	 * Sends a scanned people code to the endpoint currently in urlCapturePeople, then shows the
	 * amount stolen or a status message. The reply is read from CAPTURE elements with a VALUE
	 * child.
	 */
	private class capturePeopleTask extends AsyncTask<Void, Void, Document> {
		@Override
		protected Document doInBackground(Void... voids) {

			if (isCancelled())
				return null;

			try {
				StringBuffer localStringBuffer = new StringBuffer();
				localStringBuffer
						.append("SECRET_CODE")
						.append("=")
						.append(CustomSharedPre.GetShared(
								getApplicationContext(),
								"SECRET_CODE"))
						.append("&")
						.append("EVENT_CODE")
						.append("=")
						.append(CustomSharedPre.GetShared(
								getApplicationContext(),
								"EVENT_CODE"))
						.append("&")
						.append("USER_UNIQUE_CODE")
						.append("=")
						.append(CustomSharedPre.GetShared(
								getApplicationContext(),
								"USER_UNIQUE_CODE"))
						.append("&").append("PEOPLE_CODE")
						.append("=").append(strPeopleCode);

				HttpURLConnection cc = (HttpURLConnection) urlCapturePeople
						.openConnection();
				cc.setDefaultUseCaches(false);
				cc.setDoInput(true);
				cc.setDoOutput(true);
				cc.setDefaultUseCaches(false);
				cc.setRequestMethod("POST");
				cc.setRequestProperty("content-type",
						"application/x-www-form-urlencoded");
				OutputStreamWriter sw = new OutputStreamWriter(
						cc.getOutputStream(), "UTF-8");
				PrintWriter pw = new PrintWriter(sw);
				pw.write(localStringBuffer.toString());
				pw.flush();
				InputStreamReader tmp = new InputStreamReader(
						cc.getInputStream(), "UTF-8");
				DocumentBuilderFactory dbf = DocumentBuilderFactory
						.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				docPeople = db.parse(new InputSource(tmp));
				cc.disconnect();

			} catch (Exception e) {
				Log.e("log_tag ******", "Error in http connection SearchBook "
						+ e.toString());
				docPeople = null;
			}

			return docPeople;
		}

		@Override
		protected void onPostExecute(Document doc) 
		{
			if (doc == null) {
				Toast.makeText(GameActivity.this, R.string.txtRegiToastNetStrange, Toast.LENGTH_LONG).show();
				return;
			}
			// As with treasures, the last CAPTURE element wins, and with none, the previous scan's
			// value is reused.
			NodeList datalist = doc.getElementsByTagName("CAPTURE");

			for (int i = 0; i < datalist.getLength(); i++) 
			{
				Element datas = (Element) datalist.item(i);
				NodeList data_items = datas.getElementsByTagName("VALUE");
				Element data_item = (Element) data_items.item(0);
				NodeList data_item2 = data_item.getChildNodes();
				if (data_item2.item(0) != null)
					strGetPeopleValue = data_item2.item(0).getNodeValue();
				else
					strGetPeopleValue = "failed";
			}

			try
			{
				// A numeric value above 0 is a successful steal. Zero or a negative value shows
				// the nothing-stolen popup. For example, "2000.5" shows "2000" plus the steal
				// text.
				if ((int) Double.valueOf(strGetPeopleValue).doubleValue() > 0) 
				{
					strGetPeopleValue = String.valueOf((int) Double.valueOf(strGetPeopleValue).doubleValue())+ getResources().getString(R.string.txtGameStealCoin);
					popupCode = "PeoplePlus";
					mTresureCaptureDialog.tresureDialog(popupCode,strGetPeopleValue);
				}
				else 
				{
					strGetPeopleValue = getResources().getString(R.string.txtGameStealNothing);
					popupCode = "PeopleZero";
					mTresureCaptureDialog.tresureDialog(popupCode,strGetPeopleValue);
				}			
			}
			catch(Exception ex)
			{
				// Non-numeric replies are status letters: "c", "d", "m" and "s" each get a toast
				// and matching speech. Any other text shows nothing.
				try
				{
					if (strGetPeopleValue.equals("c")) 
					{
						Toast.makeText(GameActivity.this, R.string.txtGameStrangeStatusTell, Toast.LENGTH_LONG).show();
						tts = new TTS(GameActivity.this, getResources().getString(R.string.txtGameStrangeStatusTell));
					}			
					else if (strGetPeopleValue.equals("d")) 
					{
						Toast.makeText(GameActivity.this, R.string.txtGameAlreadyCaptured, Toast.LENGTH_LONG).show();
						tts = new TTS(GameActivity.this, getResources().getString(R.string.txtGameAlreadyCaptured));
					}
					else if (strGetPeopleValue.equals("m")) 
					{
						Toast.makeText(GameActivity.this, R.string.txtGameCannotCatchUnder, Toast.LENGTH_LONG).show();
						tts = new TTS(GameActivity.this, getResources().getString(R.string.txtGameCannotCatchUnder));
					}
					else if (strGetPeopleValue.equals("s")) 
					{
						Toast.makeText(GameActivity.this, R.string.txtGameSaveMyTeam, Toast.LENGTH_LONG).show();
						tts = new TTS(GameActivity.this, getResources().getString(R.string.txtGameSaveMyTeam));
					}
				}
				catch(Exception ex2){}
			}

		}

		protected void onCancelled() {
		};
	}
	/**
	 * Asks the server to release our team's freeze. Scanning is re-enabled only when the reply's
	 * FREEZE/RESULT text is "1".
	 */
	private class changeTeamStatusTask extends AsyncTask<Void, Void, Document> {
		@Override
		protected Document doInBackground(Void... voids) {

			if (isCancelled()) {
				return null;
			}

			try {
				StringBuffer localStringBuffer2 = new StringBuffer();
				localStringBuffer2
						.append("SECRET_CODE")
						.append("=")
						.append(CustomSharedPre.GetShared(
								getApplicationContext(),
								"SECRET_CODE"))
						.append("&")
						.append("EVENT_CODE")
						.append("=")
						.append(CustomSharedPre.GetShared(
								getApplicationContext(),
								"EVENT_CODE"))
						.append("&")
						.append("USER_UNIQUE_CODE")
						.append("=")
						.append(CustomSharedPre.GetShared(
								getApplicationContext(),
								"USER_UNIQUE_CODE"));

				HttpURLConnection yy = (HttpURLConnection) urlReleaseFreeze
						.openConnection();
				yy.setDefaultUseCaches(false);
				yy.setDoInput(true);
				yy.setDoOutput(true);
				yy.setDefaultUseCaches(false);
				yy.setRequestMethod("POST");
				yy.setRequestProperty("content-type",
						"application/x-www-form-urlencoded");
				OutputStreamWriter sw2 = new OutputStreamWriter(
						yy.getOutputStream(), "UTF-8");
				PrintWriter pw2 = new PrintWriter(sw2);
				pw2.write(localStringBuffer2.toString());
				pw2.flush();
				InputStreamReader tmp2 = new InputStreamReader(
						yy.getInputStream(), "UTF-8");
				DocumentBuilderFactory dbf2 = DocumentBuilderFactory
						.newInstance();
				DocumentBuilder db2 = dbf2.newDocumentBuilder();
				docTresure = db2.parse(new InputSource(tmp2));
				yy.disconnect();

			} catch (Exception e) {
				Log.e("log_tag ******", "Error in http connection SearchBook "
						+ e.toString());
				docTresure = null;
			}
			return docTresure;
		}

		@Override
		protected void onPostExecute(Document doc) {
			if (doc == null) {
				SetEventText(getResources().getString(R.string.txtGameOccuredBetError), 0);
				return;
			}
			// The result defaults to "failed", so a reply without a FREEZE element counts as an
			// error.
			NodeList datalist2 = doc.getElementsByTagName("FREEZE");
			String strResultReleaseFreeze = "failed";

			for (int i2 = 0; i2 < datalist2.getLength(); i2++) {
				Element datas2 = (Element) datalist2.item(i2);
				NodeList data_items2 = datas2.getElementsByTagName("RESULT");
				Element data_item2 = (Element) data_items2.item(0);
				NodeList data_item22 = data_item2.getChildNodes();

				if (data_item22.item(0) != null)
					strResultReleaseFreeze = data_item22.item(0).getNodeValue();
				else
					strResultReleaseFreeze = "failed";
			}

			if (strResultReleaseFreeze.equals("1")) 
			{
				btnQR.setEnabled(true);
			}
			else 
			{
				SetEventText(getResources().getString(R.string.txtGameOccuredBetError), 0);
			}
		}

		protected void onCancelled() {
		};
	}

	/**
	 * Fetches the rank table for our secret code and fills the spinner from the text of each
	 * DATA/RANK element.
	 */
	private class getRankTask extends AsyncTask<Void, Void, Document> {
		@Override
		protected Document doInBackground(Void... voids) 
		{	
			if (isCancelled()) {
				return null;
			}
			try {
				StringBuffer localStringBuffer = new StringBuffer();
				localStringBuffer
						.append("SECRET_CODE")
						.append("=")
						.append(CustomSharedPre.GetShared(
								getApplicationContext(),
								"SECRET_CODE"));

				HttpURLConnection cc = (HttpURLConnection) urlGetRank
						.openConnection();
				cc.setDefaultUseCaches(false);
				cc.setDoInput(true);
				cc.setDoOutput(true);
				cc.setDefaultUseCaches(false);
				cc.setRequestMethod("POST");
				cc.setRequestProperty("content-type",
						"application/x-www-form-urlencoded");
				OutputStreamWriter sw = new OutputStreamWriter(
						cc.getOutputStream(), "UTF-8");
				PrintWriter pw = new PrintWriter(sw);
				pw.write(localStringBuffer.toString());
				pw.flush();
				InputStreamReader tmp = new InputStreamReader(
						cc.getInputStream(), "UTF-8");
				DocumentBuilderFactory dbf = DocumentBuilderFactory
						.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				docRank = db.parse(new InputSource(tmp));
				cc.disconnect();

			} catch (Exception e) {
				Log.e("log_tag ******", "Error in http connection SearchBook "
						+ e.toString());
				docRank = null;
			}

			return docRank;
		}

		@Override
		protected void onPostExecute(Document doc) 
		{
			try
			{
				// The list is rebuilt in place because the adapter holds this same ArrayList.
				arraylistRank.clear();
				arraylistRank.add("");

				if(doc != null)
				{
					NodeList datalist = doc.getElementsByTagName("DATA");

					for (int i = 0; i < datalist.getLength(); i++)
					{

						Element datas = (Element) datalist.item(i);
						NodeList data_items = datas.getElementsByTagName("RANK");
						Element data_item = (Element) data_items.item(0);
						NodeList data_item2 = data_item.getChildNodes();

						// Rank entries with empty text are skipped rather than added as blank
						// rows.
						if (data_item2.item(0) != null) 
						{
							String strGettedRankData = data_item2.item(0).getNodeValue();
							arraylistRank.add(strGettedRankData);
						}
					}

					adapterRank.notifyDataSetChanged();
				}
			}
			catch(Exception ex){}


		}

		protected void onCancelled() {
		};
	}

	/**
	 * Downloads the round schedule and copies each time into preferences under its own tag name,
	 * plus TOTAL_TRE, which is used in the treasure display.
	 */
	private class getRoundInfoTask extends AsyncTask<Void, Void, Document> {
		@Override
		protected Document doInBackground(Void... voids) 
		{

			if (isCancelled())
				return null;

			try 
			{
				StringBuffer localStringBuffer = new StringBuffer();
				localStringBuffer
				.append("SECRET_CODE")
				.append("=")
				.append(CustomSharedPre.GetShared(getApplicationContext(), "SECRET_CODE"))
				.append("&")
				.append("EVENT_CODE")
				.append("=")
				.append(CustomSharedPre.GetShared(getApplicationContext(), "EVENT_CODE"));

				HttpURLConnection cc = (HttpURLConnection) urlGetRoundInfo.openConnection();
				cc.setDefaultUseCaches(false);
				cc.setDoInput(true);
				cc.setDoOutput(true);
				cc.setDefaultUseCaches(false);
				cc.setRequestMethod("POST");
				cc.setRequestProperty("content-type","application/x-www-form-urlencoded");
				OutputStreamWriter sw = new OutputStreamWriter(cc.getOutputStream(), "UTF-8");
				PrintWriter pw = new PrintWriter(sw);
				pw.write(localStringBuffer.toString());
				pw.flush();
				InputStreamReader tmp = new InputStreamReader(cc.getInputStream(), "UTF-8");
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				docRoundTime = db.parse(new InputSource(tmp));
				cc.disconnect();

			} catch (Exception e) {
				Log.e("log_tag ******", "Error in http connection SearchBook "+ e.toString());
				docRoundTime = null;
			}
			return docRoundTime;
		}

		@Override
		protected void onPostExecute(Document doc)
		{
			if (doc == null)
				return;
			// Each record element is expected to contain all eight tags. A value is stored only
			// when its tag has text, so an empty tag keeps the previously stored value.
			NodeList datalist = doc.getElementsByTagName("WELNOZA");

			for (int i = 0; i < datalist.getLength(); i++) 
			{

				Element datas = (Element) datalist.item(i);
				NodeList data_items = datas.getElementsByTagName("START_TIME");
				Element data_item = (Element) data_items.item(0);
				NodeList data_item2 = data_item.getChildNodes();

				if (data_item2.item(0) != null) 
				{
					String strGettedData = data_item2.item(0).getNodeValue();
					CustomSharedPre.putSharedPreference(getApplicationContext(), "START_TIME", strGettedData);
					Log.d("*START_TIME", strGettedData);
				}

				NodeList data_items2 = datas.getElementsByTagName("R1T_TIME");
				Element data_item22 = (Element) data_items2.item(0);
				NodeList data_item222 = data_item22.getChildNodes();

				if (data_item222.item(0) != null) 
				{
					String strGettedData2 = data_item222.item(0).getNodeValue();
					CustomSharedPre.putSharedPreference(getApplicationContext(),"R1T_TIME", strGettedData2);
					Log.d("*R1T_TIME", strGettedData2);
				}
				NodeList data_items3 = datas.getElementsByTagName("R1_TIME");
				Element data_item3 = (Element) data_items3.item(0);
				NodeList data_item33 = data_item3.getChildNodes();

				if (data_item33.item(0) != null) 
				{
					String strGettedData3 = data_item33.item(0).getNodeValue();
					CustomSharedPre.putSharedPreference(getApplicationContext(), "R1_TIME", strGettedData3);
					Log.d("*R1_TIME", strGettedData3);
				}

				NodeList data_items4 = datas.getElementsByTagName("R2T_TIME");
				Element data_item4 = (Element) data_items4.item(0);
				NodeList data_item44 = data_item4.getChildNodes();

				if (data_item44.item(0) != null) 
				{
					String strGettedData4 = data_item44.item(0).getNodeValue();
					CustomSharedPre.putSharedPreference(getApplicationContext(), "R2T_TIME", strGettedData4);
				}
				NodeList data_items5 = datas.getElementsByTagName("R2_TIME");
				Element data_item5 = (Element) data_items5.item(0);
				NodeList data_item55 = data_item5.getChildNodes();

				if (data_item55.item(0) != null) 
				{
					String strGettedData5 = data_item55.item(0).getNodeValue();
					CustomSharedPre.putSharedPreference(getApplicationContext(), "R2_TIME", strGettedData5);
				}

				NodeList data_items6 = datas.getElementsByTagName("R3T_TIME");
				Element data_item6 = (Element) data_items6.item(0);
				NodeList data_item66 = data_item6.getChildNodes();

				if (data_item66.item(0) != null) 
				{
					String strGettedData6 = data_item66.item(0).getNodeValue();
					CustomSharedPre.putSharedPreference(getApplicationContext(), "R3T_TIME", strGettedData6);
				}
				NodeList data_items7 = datas.getElementsByTagName("R3_TIME");
				Element data_item7 = (Element) data_items7.item(0);
				NodeList data_item77 = data_item7.getChildNodes();

				if (data_item77.item(0) != null) 
				{
					String strGettedData7 = data_item77.item(0).getNodeValue();
					CustomSharedPre.putSharedPreference(getApplicationContext(), "R3_TIME", strGettedData7);
				}
				NodeList data_items8 = datas.getElementsByTagName("TOTAL_TRE");
				Element data_item8 = (Element) data_items8.item(0);
				NodeList data_item88 = data_item8.getChildNodes();

				if (data_item88.item(0) != null) 
				{
					String strGettedData8 = data_item88.item(0).getNodeValue();
					CustomSharedPre.putSharedPreference(getApplicationContext(), "TOTAL_TRE", strGettedData8);
					Log.d("TOTAL_TRE", strGettedData8);

				}
			}
		}


		protected void onCancelled() {
		};
	}

	/**
	 * Fetches the server's current time, stores it as CUR_TIME, then runs checkRoundTime for the
	 * stored stage. This is the single point where the round flow moves forward.
	 */
	private class getCurTimeTask extends AsyncTask<Void, Void, Document> {
		@Override
		protected Document doInBackground(Void... voids) 
		{

			if (isCancelled())
				return null;

			try {
				StringBuffer localStringBuffer = new StringBuffer();
				localStringBuffer
				.append("SECRET_CODE")
				.append("=")
				.append(CustomSharedPre.GetShared(getApplicationContext(), "SECRET_CODE"))
				.append("&")
				.append("EVENT_CODE")
				.append("=")
				.append(CustomSharedPre.GetShared(getApplicationContext(), "EVENT_CODE"));

				HttpURLConnection cc = (HttpURLConnection) urlGetCurTime.openConnection();
				cc.setDefaultUseCaches(false);
				cc.setDoInput(true);
				cc.setDoOutput(true);
				cc.setDefaultUseCaches(false);
				cc.setRequestMethod("POST");
				cc.setRequestProperty("content-type","application/x-www-form-urlencoded");
				OutputStreamWriter sw = new OutputStreamWriter(cc.getOutputStream(), "UTF-8");
				PrintWriter pw = new PrintWriter(sw);
				pw.write(localStringBuffer.toString());
				pw.flush();
				InputStreamReader tmp = new InputStreamReader(cc.getInputStream(), "UTF-8");
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				docCurTime = db.parse(new InputSource(tmp));
				cc.disconnect();

			} catch (Exception e) {
				Log.e("log_tag ******", "Error in http connection SearchBook "+ e.toString());
				docCurTime = null;
			}
			return docCurTime;
		}

		@Override
		protected void onPostExecute(Document doc) {
			// On a failed request the flow stops here. Nothing retries, so the stage only moves
			// again when StartRound is called by another path.
			if (doc == null)
				return;
			NodeList datalist = doc.getElementsByTagName("WELNOZA");

			for (int i = 0; i < datalist.getLength(); i++) 
			{
				Element datas = (Element) datalist.item(i);
				NodeList data_items = datas.getElementsByTagName("CUR_TIME");
				Element data_item = (Element) data_items.item(0);
				NodeList data_item2 = data_item.getChildNodes();

				if (data_item2.item(0) != null) 
				{
					String strCurTime = data_item2.item(0).getNodeValue();
					CustomSharedPre.putSharedPreference(getApplicationContext(), "CUR_TIME" ,strCurTime);
					Log.d("strCurTime", strCurTime);
				}
			}
			// The stage is read after CUR_TIME is stored, so the countdown uses this reply's
			// clock.
			String strStageCode = CustomSharedPre.GetShared(getApplicationContext(),"STAGE_CODE");
			Log.d("getCurTimeTask", strStageCode);

			checkRoundTime(strStageCode);
		}

		protected void onCancelled() {
		};
	}

	/**
	 * Returns strFinish minus strStart as converted by DateToMilliSec.transform. For example,
	 * converted values of 1,000,000 and 730,000 give 270,000, which a 1000 ms tick interval counts
	 * down as 270 ticks. A zero or negative result means the period is already over.
	 */
	private long CalcCountDownTime(String strFinish, String strStart)
	{
		long finish = 0;
		long start = 0;
		long result = 0;
		DateToMilliSec toDate = new DateToMilliSec();

		finish = toDate.transform(strFinish);
		start = toDate.transform(strStart);

		result = finish - start;
		Log.d("__strFinish" , strFinish);
		Log.d("__strStart" , strStart);
		Log.d("CalcCountDownTime" , String.valueOf(result));			
		return result;
	}
	/**
	 * Posts our secret code and unique code to the game-reset endpoint, then finishes the game on
	 * this device.
	 */
	private class resetSampleGameTask extends AsyncTask<Void, Void, Document> {
		@Override
		protected Document doInBackground(Void... voids) 
		{

			if (isCancelled())
				return null;

			try {
				StringBuffer localStringBuffer = new StringBuffer();
				localStringBuffer
				.append("SECRET_CODE")
				.append("=")
				.append(CustomSharedPre.GetShared(getApplicationContext(), "SECRET_CODE"))
				.append("&")
				.append("USER_UNIQUE_CODE")
				.append("=")
				.append(CustomSharedPre.GetShared(getApplicationContext(), "USER_UNIQUE_CODE"));

				HttpURLConnection cc = (HttpURLConnection) urlSampleGameReset.openConnection();
				cc.setDefaultUseCaches(false);
				cc.setDoInput(true);
				cc.setDoOutput(true);
				cc.setDefaultUseCaches(false);
				cc.setRequestMethod("POST");
				cc.setRequestProperty("content-type","application/x-www-form-urlencoded");
				OutputStreamWriter sw = new OutputStreamWriter(cc.getOutputStream(), "UTF-8");
				PrintWriter pw = new PrintWriter(sw);
				pw.write(localStringBuffer.toString());
				pw.flush();
				InputStreamReader tmp = new InputStreamReader(cc.getInputStream(), "UTF-8");
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				docSampleGameReset = db.parse(new InputSource(tmp));
				cc.disconnect();

			} catch (Exception e) {
				Log.e("log_tag ******", "Error in http connection SearchBook "+ e.toString());
				docSampleGameReset = null;
			}
			return docSampleGameReset;
		}

		/**
		 * The reply is ignored. When started from btnFinish, finish() has already been called, so
		 * isFinishing() is true and finishGame is skipped.
		 */
		@Override
		protected void onPostExecute(Document doc) {
			if (!isFinishing())
				finishGame();
		}

		@Override
		protected void onCancelled() {
		};
	}

	/**
	 * The reset request is started before finish() so it still runs after the activity begins
	 * closing.
	 */
	public void btnFinish(View v) 
	{
		new resetSampleGameTask().execute();
		finish();
	}

	private void SyncServer()
	{

	}
	private void SetPeopleNews(String strCatchTeamName, String strCatchedTeamName, double dStolenMoney, int counter)
	{

	}
	private void SetTresureNews(String strPlayerName, double dTresureValue, int counter)
	{

	}

	/**
	 * The back key is swallowed, so this screen is left only through the finish button or by the
	 * system.
	 */
	@Override
	public void onBackPressed() {
	}

	/**
	 * Stops the news service and unregisters the receiver. If finishGame already did this, the
	 * exception is swallowed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		try
		{
			if(isRunningUserNewsService.isRunningService())
			{
				UserNewsNetworkService.mService.ServiceKill();
			}
			unregisterReceiver(userNewsReceiver);
		}
		catch(Exception ex){}

	}

	/**
	 * Called when a tutorial dialog ends. It moves R1T, R2T and R3T to R1, R2 and R3, and leaves
	 * any other stage unchanged.
	 */
	private void checkTutoNextRound()
	{
		String strStageCode;
		strStageCode = CustomSharedPre.GetShared(GameActivity.this, "STAGE_CODE");

		if(strStageCode.equals("R1T"))
			CustomSharedPre.putSharedPreference(GameActivity.this, "STAGE_CODE", "R1");
		else if(strStageCode.equals("R2T"))
			CustomSharedPre.putSharedPreference(GameActivity.this, "STAGE_CODE", "R2");
		else if(strStageCode.equals("R3T"))
			CustomSharedPre.putSharedPreference(GameActivity.this, "STAGE_CODE", "R3");
	}
}
