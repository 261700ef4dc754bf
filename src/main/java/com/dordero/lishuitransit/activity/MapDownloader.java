/*
 * Holds one process-wide connection to MapDownloadService and forwards download, removal and
 * status calls only while bound, returning an empty string or false otherwise. Binding completes
 * asynchronously, so calls made right after start see mBound false until onServiceConnected runs,
 * which also starts the update check. stopDownload pauses the task, cancels the notification and
 * unbinds.
 */
package com.dordero.lishuitransit.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class MapDownloader
{
	private static MapDownloader instance = new MapDownloader();
	private MapDownloadService mService;
	boolean mBound = false;   
	private ServiceConnection mConnection = new ServiceConnection() {  
		@Override  
		public void onServiceDisconnected(ComponentName name) {  
			mBound = false;
		}

		@Override  
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast relies on the service returning its LocalBinder from onBind.
			MapDownloadService.LocalBinder binder = (MapDownloadService.LocalBinder)service;   
			if(binder!=null){
				mService = binder.getService();
				mBound = true;
				mService.checkMapUpdate();
			}
		}  
	};
	private Intent mdsIntent = new Intent();
	private MapDownloader(){
		mdsIntent.setAction("com.dordero.lishuicx.mappackage.action.MapDownloadService");
	}
	
	public static MapDownloader getInstance(){
        return instance;
    }
	
	public void start(Context context){
		// Setting the package makes the action intent resolve only inside this app, which
		// bindService requires for implicit intents on newer Android releases.
		mdsIntent.setPackage(context.getPackageName());
		context.bindService(mdsIntent, mConnection, Context.BIND_AUTO_CREATE);
	}
	public void startDownload(String cityName){
		if(mBound)
			mService.startDownload(cityName);
	}
	public void removeMap(String cityName){
		if(mBound)
			mService.removeMap(cityName);
	}
	
	public String getMapStatus(String cityName){
		if(mBound){
			return mService.getStatusDesc(cityName);
		}
		return "";
	}
	public boolean canDownload(String cityName){
		if(mBound)
			return mService.canDownload(cityName);
		return false;
	}
	
	public void cancelDownload(Context context){		
		stopDownload(context);
	}
	
	public void stopDownload(Context context){		
		pauseDownload();			
		if(mBound){
			mService.cancelNotify();
			context.unbindService(mConnection);
			mBound = false ;
		}
	}
	
	public void pauseDownload(){
		if(mBound && mService!=null)
			mService.pauseTask();
	}
	
	public boolean isStarted(){
		return mBound&&mService != null;
	}
}
