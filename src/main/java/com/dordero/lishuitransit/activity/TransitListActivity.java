/*
 * Lists the lines serving Common.currentStop and keeps their arrival data fresh. onCreate seeds
 * the shared line cache from the stop's lines and asks TransitDataManager for stop lists or
 * arrivals. Replies come back through RequestResults, are merged into the cached BusLineData
 * objects, and then the adapter is refreshed. While the activity is resumed, a Timer requests
 * arrivals for every line, first after 1 s and then every 15 s; onPause cancels it and unregisters
 * the callback. Tapping a row opens BusTransitInfoActivity with that row's index.
 */
package com.dordero.lishuitransit.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dordero.lishuitransit.R;
import com.dordero.lishuitransit.adapters.BusTransitAdapter;
import com.dordero.lishuitransit.data.BusLineData;
import com.dordero.lishuitransit.data.BusStopData;
import com.dordero.lishuitransit.data.Common;
import com.dordero.lishuitransit.data.TransitData;
import com.dordero.lishuitransit.request.RequestResults;
import com.dordero.lishuitransit.request.TransitDataManager;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@ContentView(R.layout.activity_transitlist)
public class TransitListActivity extends Activity implements RequestResults {

	private ListView mListView;
	
	private BusTransitAdapter mBusTransitAdapter;
	
	String mLinename = "";
	
	private Timer queryTimer;
	
	/**
	 * Stays 0 when the intent has no "function" extra.
	 */
	private int function;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		ViewUtils.inject(this);
		if ( this.getIntent().hasExtra("function") )
		{
			function = this.getIntent().getIntExtra("function", 0);
		}
		
		TextView title = (TextView)findViewById(R.id.title);
		// Requires currentStop to be non-null here, although later methods check it for null.
		title.setText(Common.getInstance().currentStop.name);
		mListView = (ListView)findViewById(R.id.listview);
		
		getLineInfo();
		updateList();
	}
	
	@Override
	protected void onResume() {
		TransitDataManager.getInstance().setCallback(this);
		// A new Timer is made on each resume because a cancelled java.util.Timer cannot be
		// scheduled again; updateRealTime runs on the Timer thread.
		queryTimer = new Timer();
		queryTimer.schedule(new TimerTask(){
			@Override
			public void run() {
				updateRealTime();				
			}}, 1000, 15000);
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		queryTimer.cancel();
		TransitDataManager.getInstance().setCallback(null);
		super.onPause();
	}

	@Override
	public void onLineStopsReceived(BusLineData line, int type, int poiSearchId) {
		switch ( type )
		{
		case TransitDataManager.TYPE_GET_STOP_BYLINE:
			if ( line==null )
			{
				
			}
			else
			{
				// 路线
				BusLineData cachedLine = Common.getInstance().getBuslineDownloaded(line.ID);
				if ( cachedLine==null )
				{
					Common.getInstance().buslines.add(line);
					cachedLine = line;
				}
				else
					cachedLine.stops = line.stops;

				// 取得方向后设置路线方向
				if ( cachedLine.stops.size()>0 )
				{
					TransitData last = cachedLine.stops.get(line.stops.size()-1);
					TransitData first = cachedLine.stops.get(0);
					cachedLine.directionName = first.stopName+"\n"+"—"+"\n"+last.stopName;
				}

				if ( Common.getInstance().currentStop!=null )
					cachedLine.getArrivalInfo(Common.getInstance().currentStop.ID);

				// If the line still has no arrivals, they are requested; the reply returns through
				// onLineArrivalReceived.
				if ( cachedLine.arrivals==null || cachedLine.arrivals.size()==0 )
				{
					TransitDataManager.getInstance().getArriveInfoByLineId(cachedLine.ID);
				}

				mBusTransitAdapter.updataDatas();
				mBusTransitAdapter.notifyDataSetChanged();
			}
			break;
		}
	}	
	
	@Override
	public void onRequestErr(Exception err, int type, int poiSearchId) {
		
	}

	@Override
	public void onStopsReceived(List<BusStopData> stops, int type, int poiSearchId) {
		
	}

	@Override
	public void onStopReceived(BusStopData stop, int type, int poiSearchId) {
		
	}

	@Override
	public void onLinesReceived(List<BusLineData> lines, int type,
			int poiSearchId) {

	}
	
	@Override
	public void onLineArrivalReceived(BusLineData line, int type, int poiSearchId) {
		switch ( type )
		{
		case TransitDataManager.TYPE_GET_ARRIVE_INFO:
			// A reply without arrivals leaves the cache untouched, but the adapter is still
			// refreshed below.
			if ( line!=null && line.arrivals!=null && line.arrivals.size()>0 )
			{
				BusLineData cachedLine = Common.getInstance().getBuslineDownloaded(line.ID);
				if ( cachedLine==null )
				{
					Common.getInstance().buslines.add(line);
					cachedLine = line;
				}
				else
				{
					// The cached arrivals are replaced by those whose direction matches the cached
					// line. For example, with cached direction 1 and replies in directions 0, 1,
					// 1, two are kept. A newly added line keeps all of its arrivals unfiltered.
					cachedLine.arrivals = new ArrayList<TransitData>();
					Iterator<TransitData> iter = line.arrivals.iterator();
					while ( iter.hasNext() )
					{
						TransitData data = iter.next();
						if ( data.direction==cachedLine.direction )
							cachedLine.arrivals.add(data);
					}
				}

				if ( Common.getInstance().currentStop!=null )
					cachedLine.getArrivalInfo(Common.getInstance().currentStop.ID);
			}
			break;
		}
        // Runs for every request type, not only arrival replies.
        mBusTransitAdapter.updataDatas();
        mBusTransitAdapter.notifyDataSetChanged();
	}

	@Override
	public void onLineReceived(BusLineData line, int type, int poiSearchId) {

	}
	
	@Override
	public void onStopLinesReceived(BusStopData stop, int type, int id) {
		
	}
	
	private void getLineInfo()
	{
		// Uncached lines are only added to the cache. Cached lines without stops get a stop
		// request for their direction, and cached lines with stops get an arrival request.
		BusStopData stop = Common.getInstance().currentStop;
		if ( stop!=null && stop.lines!=null )
		{
			Iterator<BusLineData> it = stop.lines.iterator();
			while ( it.hasNext() )
			{
				BusLineData data = it.next();
				BusLineData cachedLine = Common.getInstance().getBuslineDownloaded(data.ID);
				if ( cachedLine==null )
				{
					Common.getInstance().addBusline(data);
				}
				else
				{
					if ( cachedLine.stops==null || cachedLine.stops.size()==0 )
					{
						TransitDataManager.getInstance().getStopsByLineId(cachedLine.ID,cachedLine.direction);
					}
					else
					{
						TransitDataManager.getInstance().getArriveInfoByLineId(cachedLine.ID);
					}
				}
			}		
		}
	
	}
	
	private void updateList()
	{
		if ( mBusTransitAdapter==null )
		{
			// The adapter is created once and reused if updateList runs again.
			mBusTransitAdapter = new BusTransitAdapter(this);
		}
		
        mListView.setAdapter(mBusTransitAdapter);
        mBusTransitAdapter.notifyDataSetChanged();
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				onSelected(position);
			}        	
        });
	}
	
	private void updateRealTime()
	{
		// Requests arrivals for every line of the stop whatever its cache state; direction
		// filtering happens in onLineArrivalReceived.
		BusStopData stop = Common.getInstance().currentStop;
		if ( stop!=null && stop.lines!=null )
		{
			Iterator<BusLineData> it = stop.lines.iterator();
			while ( it.hasNext() )
			{
				BusLineData data = it.next();
				TransitDataManager.getInstance().getArriveInfoByLineId(data.ID);
			}		
		}
	}
	
	protected void onSelected(int i) {
		Intent intent = new Intent(this,BusTransitInfoActivity.class);
		// The row position is passed as "lineindex"; the child's result is not used, since
		// onActivityResult only calls super.
		intent.putExtra("lineindex", i);
		startActivityForResult(intent,0);
	}
	
	@OnClick(2131165202)
	public void onBack(View v)
	{
		finish();
	}

	@OnClick(R.id.report)
	public void onReport(View v)
	{
		// Only shows a thank-you toast; no request is made.
		Toast.makeText(this, "感谢您的关注！", Toast.LENGTH_SHORT).show();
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
