/*
 * Displays one NoteData passed in the serializable extra "data", putting its title in both the top
 * bar and the note view, along with its date and content.
 */
package com.dordero.lishuitransit.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dordero.lishuitransit.R;
import com.dordero.lishuitransit.data.NoteData;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

@ContentView(R.layout.activity_newshareweb)
public class NewShareWebActivity extends Activity {	
	@ViewInject(R.id.id_note_title) TextView mNoteTitle;
	@ViewInject(R.id.id_note_date) TextView mNoteDate;
	@ViewInject(R.id.id_note_content) TextView mNoteContent;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		
		NoteData mTgData = null;
		Bundle bd = getIntent().getExtras();
		if(bd!=null) {
			mTgData = (NoteData) bd.getSerializable("data");
		}
		// With no extras or no "data" entry, the method returns early and the views keep whatever
		// the layout gives them.
		if(mTgData==null) return;
				
		// The top bar title is not injected, so it is looked up directly after injection has set
		// the content view.
		TextView myTitle = (TextView) this.findViewById(R.id.id_top_title);
		myTitle.setText(mTgData.title);
		mNoteTitle.setText(mTgData.title);
		mNoteContent.setText(mTgData.content);
		mNoteDate.setText(mTgData.datetime);
	}
	
	@OnClick(R.id.id_top_back)
	public void onBack(View v){
		finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
}
