/*
 * Lists announcements fetched by UserDataManager.getPost and opens a tapped item in
 * NewShareWebActivity. Request callbacks reach the views only through mHandler: message 998
 * redraws the list from mTgDatas, and 997 shows the failure text in a Toast. onCreate also calls
 * updateList at once, so an empty list is bound before the request answers.
 */
package com.dordero.lishuitransit.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dordero.lishuitransit.R;
import com.dordero.lishuitransit.adapters.NoteAdapter;
import com.dordero.lishuitransit.data.NoteData;
import com.dordero.lishuitransit.request.LSCXRequestCallBack;
import com.dordero.lishuitransit.request.UserDataManager;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;

@ContentView(R.layout.activity_note)
public class NoteActivity extends Activity{
	private ListView mListView;
	private NoteAdapter mNoteAdapter;
	
	/**
	 * Moves callback results onto the handler's looper before any view or Toast is touched.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 998) {
				updateList();
			} else if (msg.what == 997) {
				String info = (String) msg.obj;				
				Toast.makeText(NoteActivity.this, info, Toast.LENGTH_SHORT).show();
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Starts empty so the first updateList has a list to bind. On success it is replaced by the
	 * returned list.
	 */
	ArrayList<NoteData> mTgDatas = new ArrayList<NoteData>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		
		TextView myTitle = (TextView) this.findViewById(R.id.id_top_title);
		myTitle.setText("公告");
		mListView = (ListView) this.findViewById(R.id.listview);
		
		UserDataManager.getPost(new LSCXRequestCallBack<ArrayList<NoteData>>(){
			@Override
			public void onSuccess(ArrayList<NoteData> result) {
				mTgDatas = result;
				mHandler.sendEmptyMessage(998);
			}

			@Override
			public void onFailure(int errCode, String msg) {
				Message message = Message.obtain();
				message.what = 997;
				// arg1 carries the error code, but the handler reads only obj.
				message.arg1 = errCode;
				message.obj = msg;
				mHandler.sendMessage(message);
			}
		});
		
		updateList();
	}
	
	/**
	 * Creates the adapter once, hands it the current mTgDatas and rebinds it to the list. It runs
	 * for the initial empty list and again after each successful load.
	 */
	private void updateList() {
		if (mNoteAdapter == null)
			mNoteAdapter = new NoteAdapter(this);

		mNoteAdapter.updataDatas(mTgDatas);
		
		mListView.setAdapter(mNoteAdapter);
		mNoteAdapter.notifyDataSetChanged();
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
						onSelected(position);
					}
				});
	}
	
	protected void onSelected(int position) {
		// Reads from mTgDatas, the list last passed to the adapter, so the position maps to the
		// row that was tapped.
		NoteData mTgData = mTgDatas.get(position);
		Intent intent = new Intent(NoteActivity.this, NewShareWebActivity.class);
		intent.putExtra("data", mTgData);
		startActivityForResult(intent, 1);
	}
	
	@OnClick(R.id.id_top_back)
	public void onBack(View v){
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

}
