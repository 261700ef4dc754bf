/*
 * Wraps an AMap OfflineMapManager in a bound service so offline city maps can be downloaded,
 * removed and checked for updates. Download callbacks record a per-city state code in cityStatus
 * and the latest progress in the single percent field, update checks record a flag per city in
 * updateStatus, and canDownload and getStatusDesc read both maps to answer callers. A finished
 * download posts a notification that cancelNotify later removes.
 */
package com.dordero.lishuitransit.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.amap.api.maps.MapView;
import com.amap.api.maps.offlinemap.OfflineMapCity;
import com.amap.api.maps.offlinemap.OfflineMapManager;
import com.dordero.lishuitransit.R;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class MapDownloadService extends Service implements OfflineMapManager.OfflineMapDownloadListener{
	public class LocalBinder extends Binder {  
		/**
		 * Returns the service object itself, which works only for callers in the same process, as
		 * MapDownloader is.
		 */
		MapDownloadService getService(){
        	return MapDownloadService.this;
        }  
    }
	
	private final IBinder mBinder = new LocalBinder();
	
	@Override
	public IBinder onBind(Intent arg0) {
		return mBinder;
	}

	OfflineMapManager amapManager ;
	MapView mMapView = null;
	int percent;
	private static String TAG = "MapDownloadService";
	@Override
	public void onCreate()
	{
		super.onCreate();
		Log.d(TAG, "create service");
		myNotiManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
	   	mMapView = new MapView(this);
	    amapManager = new OfflineMapManager(this, this);
	}
	
	public boolean startDownload(String cityName){
		boolean start = false;
		try {
			 // An exception from the manager is printed and reported as false, the same as a
			 // refused request.
			 start=amapManager.downloadByCityName(cityName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return start;
	}
	
	public boolean removeMap(String cityName){
		if(cityStatus.containsKey(cityName)){
			cityStatus.remove(cityName);
		}
		return amapManager.remove(cityName);
	}
	
	boolean update = false ;
	ConcurrentHashMap<String, Boolean> updateStatus = new ConcurrentHashMap<String, Boolean>();
	// 城市地图状态：0 未下载，1 已下载，2 下载中，3 安装中
	HashMap<String, Integer> cityStatus = new HashMap<String, Integer>();
	public boolean isHasUpdate(){
		return update;
	}
	public void checkMapUpdate(){
		// 检查更新 
		List<OfflineMapCity> citys = amapManager.getDownloadOfflineMapCityList() ;			
		if(citys.size()>0){
			for(OfflineMapCity c:citys){
				cityStatus.put(c.getCity(), 1);
			}
		}else
			return;
		for(OfflineMapCity c:citys){
			checkMapUpdate(c.getCity());
		}
	}
	
	public void checkMapUpdate(final String cityName){
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {					
					amapManager.updateOfflineCityByName(cityName);//如果有则更新，没有更新则更新离线地图状态
					// The flag becomes false whether the update call succeeds or throws, so once a
					// check finishes canDownload returns false for that city.
					updateStatus.put(cityName, false);
				} catch (Exception e) {
					updateStatus.put(cityName, false);
					e.printStackTrace();
				}
			}
		}).start();
	}

	public void pauseTask()
	{
		stopTask();
	}
	
    public void stopTask()
    {
       if (amapManager != null){
    	   amapManager.stop();
       }

    }
    
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		Log.d(TAG, "start service");
	  	return super.onStartCommand(intent, flags, startId);
	}
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Releases the manager and the map view created in onCreate.
		amapManager.destroy();
		mMapView.onDestroy();
		mMapView = null;
		Log.d(TAG, "stop service");
	}
	// Set the notification content.
	private NotificationManager myNotiManager;
	private void setNotiContent(String text)
	{
		Intent notifyIntent = new Intent(this, MineActivity.class);
		notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		notifyIntent.putExtra("reset", true);
		PendingIntent appIntent = PendingIntent.getActivity(this, 0, notifyIntent, 0);

		Notification myNoti = new Notification();
		myNoti.icon = R.drawable.ic_launcher;
		myNoti.tickerText = text;
		myNoti.defaults = Notification.DEFAULT_SOUND;
		myNoti.setLatestEventInfo(this, "丽水出行", text,
				appIntent);
		myNoti.flags = Notification.FLAG_AUTO_CANCEL;
		// The id is shared with cancelNotify so that call removes this notification;
		// FLAG_AUTO_CANCEL also clears it when tapped, which opens MineActivity with a reset
		// extra.
		myNotiManager.notify(9945, myNoti);
	}
	public void cancelNotify()
	{
		NotificationManager cancelManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		cancelManager.cancel(9945);
	}
	
	/**
	 * Example: an unknown city counts as 0 and may be downloaded; codes 2 and 3 are refused; code
	 * 1 returns the update flag, which is false until a check has recorded one.
	 */
	public boolean canDownload(String cityName){
		int status = 0;
		if(cityStatus.containsKey(cityName)){
			status = cityStatus.get(cityName);
			if(status==2 || status==3)
				return false;
		}
		if(status==0){
			return true;
		}else if(updateStatus.containsKey(cityName)){
			return updateStatus.get(cityName);
		}
		return false;
	}
	
	public String getStatusDesc(String cityName){
		String status = "";
		int s = 0;
		if(cityStatus.containsKey(cityName)){
			s = cityStatus.get(cityName);
		}
		switch(s){
		case 1:
			status = "已下载";
			break;
		case 2:
			// percent is shared by all cities, so a city at code 2 shows the last reported value,
			// for example 下载中:45% after a callback with 45, whichever city sent it.
			status = "下载中:"+Integer.toString(percent)+"%";
			break;
		case 3:
			status = "安装中:"+Integer.toString(percent)+"%";
			break;
		case 0:
			status = "未下载";
			break;
		// Codes outside 0 to 3 fall back on the update field.
		default:
			status = update?"有更新":"";
			break;
		}
		return status;
	}
	
	// 下载回调：0 下载中，1 解压中，4 完成
	@Override
	public void onDownload(int status, int completeCode, String downName) {
		// Other status values leave both maps and percent unchanged.
		switch(status){
			case 4:{
				cityStatus.put(downName, 1);
				setNotiContent("离线数据已下载");
				break;
			}
			case 0:{
				cityStatus.put(downName, 2);
				percent = completeCode;
				break;
			}
			case 1:{
				cityStatus.put(downName, 3);
				percent = completeCode;
				break;
			}
		}
	}
	 
}
