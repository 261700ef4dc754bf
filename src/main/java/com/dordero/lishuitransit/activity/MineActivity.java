/*
 * Shows the personal-centre screen: a profile button that depends on whether an email is stored in
 * PrefsHelper, entries that open other screens, an app update check, and the offline map state for
 * one fixed city. A Timer started in onCreate posts message 997 to mHandler every second. mHandler
 * runs on the main thread, asks MapDownloader for the city's status, and shows either that status
 * text or the delete button. onDestroy cancels the timer and the notification with id 9945, which
 * onCreate also cancels.
 */
package com.dordero.lishuitransit.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dordero.lishuitransit.R;
import com.dordero.lishuitransit.data.PrefsHelper;
import com.dordero.lishuitransit.request.LSCXRequestCallBack;
import com.dordero.lishuitransit.request.UpdateManager;
import com.dordero.lishuitransit.request.UserDataManager;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

@ContentView(R.layout.activity_mine)
public class MineActivity extends Activity {

	@ViewInject(R.id.id_top_title) private TextView topTitle;
	@ViewInject(R.id.id_personal_phote) private Button photoButton;
	
	@ViewInject(R.id.id_personal_offlinemap_status) private TextView mOfflineMapStatus;
	@ViewInject(R.id.id_personal_offlinemap_delete) private Button deleteMap;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		
		NotificationManager nm = (NotificationManager) MineActivity.this.getSystemService(NOTIFICATION_SERVICE);
		nm.cancel(9945);
		
		// The timer thread must not touch views, so each tick only posts 997 to mHandler. The
		// first tick comes after 1000 ms, then one every 1000 ms.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				mHandler.sendEmptyMessage(997);
			}
		},1000, 1000);
		
				
	    // One message is posted right away, so the map status appears without waiting a second for
	    // the first timer tick.
	    mHandler.sendEmptyMessage(997);
      	
	}
	
	@Override
	protected void onDestroy() {
		NotificationManager nm = (NotificationManager) MineActivity.this.getSystemService(NOTIFICATION_SERVICE);
		nm.cancel(9945);
		// Cancelling here stops further ticks, so no more 997 messages are queued once the
		// activity is gone.
		timer.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onStart() {
		topTitle.setText(R.string.personal_title);
		super.onStart();
	}
	
	@Override
	protected void onResume() {		
		MobclickAgent.onResume(this);
		
		// An empty stored email means no user is signed in. onMyInfo uses the same test to choose
		// between the user centre and the login screen.
		String email = PrefsHelper.get().loadString("useremail", "");
		if(email.length()>0) {
			String sex = PrefsHelper.get().loadString("usersex", "1");
			// Only the value "1" picks the man icon, and a missing value defaults to "1". Any
			// other stored value shows the woman icon.
			if(sex.equals("1")) {
				Drawable leftDrawable = getResources().getDrawable(R.drawable.icon_man);
				// setCompoundDrawables draws nothing for a drawable without bounds, so the bounds
				// are set to the drawable's minimum size first.
				leftDrawable.setBounds(0, 0, leftDrawable.getMinimumWidth(), leftDrawable.getMinimumHeight());
				photoButton.setCompoundDrawables(leftDrawable, null, null,null);
			} else {
				Drawable leftDrawable = getResources().getDrawable(R.drawable.icon_woman);
				leftDrawable.setBounds(0, 0, leftDrawable.getMinimumWidth(), leftDrawable.getMinimumHeight());
				photoButton.setCompoundDrawables(leftDrawable, null, null,null);	
			}
			String names[] = email.split("@");
			if(names.length>=2) photoButton.setText(names[0]);
			else photoButton.setText(email);
		} else {
			Drawable leftDrawable = getResources().getDrawable(R.drawable.personal_phote);
			leftDrawable.setBounds(0, 0, leftDrawable.getMinimumWidth(), leftDrawable.getMinimumHeight());
			photoButton.setCompoundDrawables(leftDrawable, null, null,null);	
			photoButton.setText(R.string.personal_login);
		}
		
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@OnClick(R.id.id_personal_photo_area)
	public void onMyInfo(View v){
		String email = PrefsHelper.get().loadString("useremail", "");
		if(email.length()>0) {
			VIPUserCenterActivity.launch(this);
		} else {
			VIPLoginActivity.launch(this);
		}
	}
	
	@OnClick(R.id.id_personal_comment)
	public void onCommentClicked(View v){
		
	}
	
	@OnClick(R.id.id_personal_about)
	public void onAbout(View v){
		AboutActivity.launch(this);
	}
	
	@OnClick(R.id.id_personal_qrcode)
	public void onQrcode(View v){
		startActivity(new Intent(this,QrcodeActivity.class));
	}
	
	@OnClick(R.id.id_personal_fav)
	public void onFavClicked(View v){
		startActivity(new Intent(this,FavActivity.class));
	}
	
	@OnClick(R.id.id_personal_chat)
	public void onChatClicked(View v){
		
	}
	
	@OnClick(R.id.id_personal_post)
	public void onPostClicked(View v){
		
	}
	
	@OnClick(R.id.id_personal_entertainment)
	public void onEntertainmentClicked(View v){
		
	}
	
	@OnClick(R.id.id_top_back)
	public void onBackClicked(View v){
		this.finish();
	}
	
	@OnClick(R.id.id_personal_offlinemap_delete)
	public void onDeleteClicked(View v){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("删除离线地图");
		builder.setMessage("马上删除吗？");
		
		builder.setPositiveButton("是", new android.content.DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Removal goes through the shared MapDownloader. The status line and delete button
				// change on the next timer tick, not here.
				MapDownloader.getInstance().removeMap(city);
			}
		});
		builder.setNegativeButton("否", new android.content.DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	@OnClick(R.id.id_personal_update)
	public void onUpdateClicked(View v){
		// A false result from checkAppUpdate is the only case that shows the already-latest toast.
		// A request failure shows its own fixed toast.
		UserDataManager.getVersionInfo(new LSCXRequestCallBack<UserDataManager.VersionInfo>(){
			@Override
			public void onSuccess(UserDataManager.VersionInfo result) {
				boolean found = UpdateManager.getUpdateManager().checkAppUpdate(MineActivity.this, result);
				if(!found) {
					Toast.makeText(MineActivity.this, "已是最新版本", Toast.LENGTH_SHORT).show();
				}
			}
			@Override
			public void onFailure(int errCode, String msg) {
				Toast.makeText(MineActivity.this, "检查更新失败，请确认后再试", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * The one city whose offline map this screen checks, downloads, removes and polls.
	 */
	String city = "丽水";
	@OnClick(R.id.id_personal_offlinemap)
	public void onOfflineMap(View v){
		// The prompt appears only when MapDownloader says the city can be downloaded; otherwise
		// the tap does nothing.
		if(MapDownloader.getInstance().canDownload(city)) {
			// 弹出询问框
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("离线地图下载");
			builder.setMessage("马上下载吗？");
			
			builder.setPositiveButton("是", new android.content.DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					MapDownloader.getInstance().startDownload(city);
				}
			});
			builder.setNegativeButton("否", new android.content.DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}
	
	/**
	 * Created with the activity and cancelled in onDestroy. A cancelled Timer cannot be scheduled
	 * again, and onCreate schedules it once per instance.
	 */
	Timer timer = new Timer();
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only message 997 is handled. The status string is shown as it is, unless it equals
			// the downloaded marker, in which case the delete button takes its place.
			if (msg.what == 997) {
				// 显示离线地图状态
				String status = MapDownloader.getInstance().getMapStatus(city);
				if(status.compareTo("已下载")==0) {
					mOfflineMapStatus.setVisibility(View.GONE);
					deleteMap.setVisibility(View.VISIBLE);
				} else {
					mOfflineMapStatus.setVisibility(View.VISIBLE);
					mOfflineMapStatus.setText(status);
					deleteMap.setVisibility(View.GONE);
				}
			}
			super.handleMessage(msg);
		}
	};
	
}
