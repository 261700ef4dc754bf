/*
 * At process start, initializes PrefsHelper and points the AMap SDK's offline map directory at
 * OffLineMapUtils' cache directory.
 */
package com.dordero.lishuitransit.activity;

import android.app.Application;

import com.amap.api.maps.MapsInitializer;
import com.dordero.lishuitransit.data.PrefsHelper;
import com.dordero.lishuitransit.functions.OffLineMapUtils;

public class LSTApplication extends Application {
	
	@Override
	public void onCreate() {
		
		super.onCreate();
		PrefsHelper.get().init(this);
		MapsInitializer.sdcardDir = OffLineMapUtils.getSdCacheDir(this);
		
	}

}
