/*
 * Serves as the home screen: onCreate injects the annotated views, binds the offline-map download
 * service through the MapDownloader singleton, asks WeatherReq to refresh, checks for an app
 * update and starts the scrolling notice banner. Work started from timer threads or dialog buttons
 * is posted to the handler field, where message 100 redraws the weather panel and 200 opens system
 * settings. Back must be pressed twice within three seconds to leave, and onDestroy unbinds the
 * service that onCreate bound.
 */
package com.dordero.lishuitransit.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.dordero.lishuitransit.R;
import com.dordero.lishuitransit.data.Common;
import com.dordero.lishuitransit.data.WeatherData;
import com.dordero.lishuitransit.functions.WeatherReq;
import com.dordero.lishuitransit.request.LSCXRequestCallBack;
import com.dordero.lishuitransit.request.UpdateManager;
import com.dordero.lishuitransit.request.UserDataManager;
import com.dordero.lishuitransit.util.Utils;
import com.dordero.lishuitransit.view.AutoScrollTextView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

@ContentView(R.layout.activity_main)
public class MainActivity extends Activity implements AMapLocationListener {
	/**
	 * Set by the first back press and cleared by a timer three seconds later; while true, the next
	 * back press finishes the activity.
	 */
	private boolean exitOnce = false;
	
	@ViewInject(R.id.id_main_weatherbk) private LinearLayout weatherbk;
	@ViewInject(R.id.id_main_weatherimg) private ImageView weatherImg;
	@ViewInject(R.id.id_main_temp) private TextView temp;
	@ViewInject(R.id.id_main_weatherstr) private TextView weatherStr;
	@ViewInject(R.id.id_main_weathertime) private TextView weatherTime;

	private AutoScrollTextView autoScrollTextView ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before init and before any handler message, because the annotated weather
		// fields stay null until xUtils injects them from the content view.
		ViewUtils.inject(this);
		MapDownloader.getInstance().start(getApplicationContext());
		WeatherReq.getInstance().update();
		
		// 定时任务更新天气
		Timer wt = new Timer();
		// The TimerTask runs on the timer's own thread, so it only posts message 100 and the
		// handler redraws on the main thread; this is a single run three seconds after launch, so
		// if WeatherReq has no weather yet by then the panel stays hidden and nothing retries.
		wt.schedule(new TimerTask(){
			@Override
			public void run() {
				handler.sendEmptyMessage(100);
			}			
		}, 3000);//延迟3秒执行
		
		
		// A failed version lookup is ignored; on success UpdateManager decides whether to prompt,
		// using this activity as its context.
		UserDataManager.getVersionInfo(new LSCXRequestCallBack<UserDataManager.VersionInfo>(){
			@Override
			public void onSuccess(UserDataManager.VersionInfo result) {
				UpdateManager.getUpdateManager().checkAppUpdate(MainActivity.this, result);
			}

			@Override
			public void onFailure(int errCode, String msg) {	
			}
		});
		init() ;
	}
	
	private void init(){
	     autoScrollTextView = (AutoScrollTextView)findViewById(R.id.txt_auto_report) ;
	     // A "path" string extra on the launching intent replaces the default notice text in the
	     // banner.
	     String path = getIntent().getStringExtra("path") ;
	     System.out.println("path = " + path) ;
	     if (path != null){
	    	    autoScrollTextView.initScrollTextView(getWindowManager(),path);
    	        autoScrollTextView.starScroll() ;
	     }else{
	    	 autoScrollTextView.initScrollTextView(getWindowManager(),"由于丽水市城乡公交公司提供的数据不完善，致使涉及到城乡公交的线路会产生误差，请给予谅解！");
    	     autoScrollTextView.starScroll() ;
	     }
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		// Checked on every resume, so the prompt reappears each time the user returns without a
		// connection; choosing yes posts message 200 for the handler.
		if (!Utils.isNetConnected(this)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle("提示");
			builder.setMessage("您还未连接到网络，是否去设置？");

			builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					handler.sendEmptyMessage(200);
				}
			});
			builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
		super.onResume();
	}
	/**
	 * Created during field initialisation on the main thread, so the no-argument constructor ties
	 * it to the main looper and every message below is handled on the UI thread.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler()
	{ 
		@Override 
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 100:
				updateWeather();
				break;
			case 200:
				Intent intent;
				// SDK_INT above 10 means API level 11 or newer, which opens the general settings
				// screen; older releases target the wireless settings activity by explicit
				// component name.
				if(Build.VERSION.SDK_INT>10){
					intent = new Intent(android.provider.Settings.ACTION_SETTINGS); //3.0以上打开设置界面，也可以直接用ACTION_WIRELESS_SETTINGS打开到wifi界面  
				}else{
					intent = new Intent();  
					ComponentName component = new ComponentName("com.android.settings", "com.android.settings.WirelessSettings");  
					intent.setComponent(component);  
					intent.setAction("android.intent.action.VIEW");  
				}  
				startActivity(intent);
			}
			super.handleMessage(msg);
		}
	};
	
	@OnClick(R.id.id_main_mlnl)
	public void onMineClicked(View v){
		startActivity(new Intent(this, MineActivity.class));
	}
	@OnClick(R.id.id_main_xlnl)
	public void onRouteClicked(View v){
		startActivityForResult(new Intent(this, RouteActivity.class), 0);
	}
	@OnClick(R.id.id_main_cxnl)
	public void onBusClicked(View v){
		BusTransitPointActivity.launch(this, 0);
	}
	@OnClick(R.id.id_main_fcnl)
	public void onBikeClicked(View v){
		BikeSharePointActivity.launch(this);
	}
	
	@OnClick(R.id.id_main_jttzl)
	public void onNoteClicked(View v){
		Intent intent = new Intent(this, NoteActivity.class);
		startActivityForResult(intent, 0);
	}

	@OnClick(R.id.id_main_xdsl)
	public void onScanClicked(View v)
	{
		startActivity(new Intent(this, QrcodeActivity.class));
	}
	@OnClick(R.id.id_main_sclr)
	public void onFavClicked(View v)
	{
		startActivity(new Intent(this, FavActivity.class));
	}

	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onProviderDisabled(String provider) {
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first press shows a toast, sets the flag and consumes the event by returning true; a
		// second press within three seconds reaches finish and then the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!exitOnce)
			{
				Toast.makeText(this, getString(R.string.main_exit), Toast.LENGTH_SHORT).show();
				exitOnce = true;
				final Timer timer = new Timer();
				timer.schedule(new TimerTask(){
					@Override
					public void run() {
						exitOnce = false;
						// The timer cancels itself after clearing the flag so its thread ends.
						timer.cancel();
					}				
				}, 3000);//延迟3秒执行  
				return true;
			}
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onDestroy() {
		// Pauses any running map task, cancels the download notification and unbinds the service
		// bound in onCreate.
		MapDownloader.getInstance().stopDownload(getApplicationContext());
		super.onDestroy();
	}
	
	private void updateWeather(){
		WeatherData weather = WeatherReq.getInstance().getCurrentWeather();
		if (weather != null){
			weatherbk.setVisibility(View.VISIBLE);
		    temp.setText(weather.getTemp());
		    // Checks run in this order, so a description containing both 雪 and 雨, such as 雨夹雪,
		    // gets the snow icon; one matching no keyword keeps the previous icon while the text
		    // and time still update.
		    if (weather.weather.contains("雪")){
		    	weatherImg.setImageResource(R.drawable.weather_snow);
		    }else if (weather.weather.contains("雨")){
		    	weatherImg.setImageResource(R.drawable.weather_rain);
		    }else if (weather.weather.contains("云") || weather.weather.contains("阴")){
		    	weatherImg.setImageResource(R.drawable.weather_cloudy);
		    }else if (weather.weather.contains("雾")){
		    	weatherImg.setImageResource(R.drawable.weather_fog);
		    }else if (weather.weather.contains("晴")){
		    	weatherImg.setImageResource(R.drawable.weather_sunny);
		    }
		    weatherStr.setText(weather.weather);
		    weatherTime.setText(weather.updateTime);
		}
	}

	@Override
	public void onLocationChanged(AMapLocation location) {
		// Each AMap fix replaces the position kept in the Common singleton.
		Common.getInstance().myPos = location;
	}
}
