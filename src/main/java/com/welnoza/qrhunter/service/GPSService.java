package com.welnoza.qrhunter.service;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;

import java.util.Locale;

/**
 * Started service that keeps the latest GPS fix. Every 500 ms it broadcasts latitude, longitude
 * and whether GPS is on.
 */
public class GPSService extends Service{
	
	public static GPSService mService;

	/**
	 * This action string is the same as in EventStatusNetworkService, so receivers of it get both
	 * services' broadcasts and must tell them apart by extras.
	 */
	public static final String BROADCAST_ACTION_GPSSIGNALSEARCH = "com.welnoza.qrhunter";

	int start_id;
	LocationManager lm;
	private static final int MY_PERMISSIONS_GPS = 2;

	public LocationManager manager;
	LocationListener myLocationListener = null;
	String locationProvider;

	/**
	 * Both stay 0 until the first fix arrives, so early broadcasts carry "0.0".
	 */
	double latitude = 0;
	double longitude = 0;
	
	boolean isGPS;
	float Speed = 0;
	float tranSpeedKillometerperHour = 0;
	String tmpStrSpeed = "0";

	String strIsGPS = "true";

	Handler broadcastHandler = new Handler();

	/**
	 * Runs on the thread that created broadcastHandler and reposts itself every 500 ms. It stops
	 * only when ServiceKill removes the callback.
	 */
	public Runnable broadcastLocationThread = new Runnable() {
		public void run() {

			LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			isGPS = manager.isProviderEnabled (LocationManager.GPS_PROVIDER);
			if (isGPS) { // GPS가 켜져있을 경우.
				strIsGPS = "true";
			}else { // GPS가 꺼져있을경우.
				strIsGPS = "false";
			}
			// 현재 위치와 GPS 상태를 브로드캐스트
			Intent broadcastIntent = new Intent(BROADCAST_ACTION_GPSSIGNALSEARCH);
			broadcastIntent.putExtra("LATITUDE", String.valueOf(latitude));
			broadcastIntent.putExtra("LONGITUDE", String.valueOf(longitude));
			// All extras are strings: "true" or "false" for ISGPS, and the coordinates as decimal
			// text.
			broadcastIntent.putExtra("ISGPS", strIsGPS);

			sendBroadcast(broadcastIntent);

			broadcastHandler.postDelayed(this, 500);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();

		//기존 GPS 시작.

		//LocationManager 인스턴스생성
		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		//위치정보 프로바이더를 얻기 위해 LocationManager 인스턴스 생성
		manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		//위치정보를 받을 위치 리스너, 일정시간과 거리를 발생할때마다 locationListener의 locationManager메소드를 실행.
		myLocationListener = new MyLocationListener();

		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);        // 정확도
		criteria.setAltitudeRequired(true);        // 고도, 높이 값을 얻어올지 결정
		criteria.setBearingRequired(true);        // provider 기본정보(방위) 얻어올지 결정
		criteria.setSpeedRequired(true);        // 속도

		//         위치 프로바이더 정보
		locationProvider = manager.getBestProvider (criteria, true);

		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			// 권한이 없어도 별도 처리 없이 진행
		}
		// 위치 업데이트
		manager.requestLocationUpdates (LocationManager.GPS_PROVIDER, 0, 0, myLocationListener);
		//기존 GPS 끝.

		broadcastHandler.postDelayed(broadcastLocationThread, 0);
	}


	@SuppressWarnings("unused")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Set only when a start command arrives, not in onCreate, so it is null until then.
		mService = this;

		// Kept so ServiceKill stops only this start request.
		start_id = startId;

		// 서비스가 kill 된 후에 다시 실행되지 않음.
		return START_NOT_STICKY;
	}


	// 서비스 죽이기
	public void ServiceKill() {
		// Both the listener and the self-reposting runnable must be removed here. stopSelf alone
		// leaves the handler posting.
		manager.removeUpdates (myLocationListener);
		broadcastHandler.removeCallbacks(broadcastLocationThread);

		// 서비스 종료하기
		stopSelf(start_id);
	}

	//자기꺼 확인용
	public int CheckStartId() {
		return start_id;
	}


	class MyLocationListener implements LocationListener {
		@Override
		public void onLocationChanged(Location location) {
			//위치가 변경된 경우 호출됨 - 위치가 변경될때마다 위치 정보 변경

			latitude = location.getLatitude ();
			longitude = location.getLongitude ();

			Speed = location.getSpeed ();
			// Converts m/s to km/h by multiplying by 3.6. For example, 10 m/s gives 36, stored as
			// "36.0" with one decimal in US format.
			tranSpeedKillometerperHour = Speed * 3600 / 1000; // / 1000(km) * 3600(hour) = 1시간동안
			tmpStrSpeed = String.format(Locale.US, "%.1f", tranSpeedKillometerperHour);
		}

		@Override
		public void onStatusChanged(String provider, int status,
				Bundle extras) {
			//위치제공자의 상태가 바뀐 경우 호출됨.
		}

		@Override
		public void onProviderEnabled(String provider) {
			//위치제공자가 사용가능한 경우. - 기기의 ‘위치’ 기능을 켬.
		}

		@Override
		public void onProviderDisabled(String provider) {
			//위치제공자가 사용가능하지 않은 경우. - 기기에서 ‘위치’항목을 끔.
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
