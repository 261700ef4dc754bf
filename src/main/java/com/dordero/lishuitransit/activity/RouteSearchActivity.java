/*
 * Lets the user pick a place for a route endpoint and returns its lon, lat, name and city to the
 * caller with result code RouteActivity.ID_LOC_SET. At first the list shows the saved route
 * history. A search then runs two lookups side by side: a like-name stop query through
 * TransitDataManager and an AMap POI search. The two replies can arrive in either order, so
 * isPoiReceived and a non-null busstopResult gate onSearchResultsReceived, which merges both into
 * one list only after both are in. The transit callback is registered only between onResume and
 * onPause.
 */
package com.dordero.lishuitransit.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiItemDetail;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.dordero.lishuitransit.R;
import com.dordero.lishuitransit.adapters.RouteSearchAdapter;
import com.dordero.lishuitransit.adapters.SearchSuggestionAdapter;
import com.dordero.lishuitransit.data.BusLineData;
import com.dordero.lishuitransit.data.BusStopData;
import com.dordero.lishuitransit.data.Common;
import com.dordero.lishuitransit.data.PrefsHelper;
import com.dordero.lishuitransit.data.RouteSaveData;
import com.dordero.lishuitransit.request.RequestResults;
import com.dordero.lishuitransit.request.TransitDataManager;
import com.dordero.lishuitransit.view.WaitsDialog;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@ContentView(R.layout.activity_routeinput)
public class RouteSearchActivity extends Activity implements  PoiSearch.OnPoiSearchListener,RequestResults {
	
	@ViewInject(R.id.id_routesearch_input)
	private AutoCompleteTextView inputs;
    @ViewInject(R.id.id_top_title)
	private TextView topTitle;
    @ViewInject(R.id.listview)
    private ListView listView;
    private InputMethodManager inputMethodManager;
      
    private RouteSearchAdapter adapter;
    private SearchSuggestionAdapter suggestionAdapter;
    /**
     * Decides how an item click is handled: false returns the tapped place to the caller, true
     * copies the suggestion key into the input box.
     */
    private boolean isSuggestion = false;
    private PoiSearch.Query query;// Poi查询条件类
    private PoiSearch poiSearch;
    /**
     * Guards startProgressDlg so at most one waiting dialog is open; endProgressDlg resets it.
     */
    private boolean waitsShow = false;
    
    private WaitsDialog waitingDlg;
	private PoiResult poiResult;
	/**
	 * Completion flags for the two lookups. isPoiReceived is set by the POI callback, and
	 * busstopResult stays null until the stop lookup answers or fails.
	 */
	private boolean isPoiReceived;
	private List<BusStopData> busstopResult;
	
	// 当前页面,从0开始计数
    private int currentPage = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		String title = getIntent().getStringExtra("title");
		topTitle.setText(title);
		
		// The shared history is loaded from preferences on first use; loadRouteHistory must leave
		// routeSaver non-null or the iterator below would throw.
		List<RouteSaveData> savers = Common.getInstance().routeSaver;
		if ( savers==null )
		{
			PrefsHelper.get().loadRouteHistory();
			savers = Common.getInstance().routeSaver;
		}

		Iterator<RouteSaveData> it = savers.iterator();
		List<PoiItem> listpoi = new ArrayList<PoiItem>();
		while ( it.hasNext() )
		{
			RouteSaveData saved = it.next();
			// History entries are wrapped as PoiItems with an empty id, so one adapter and one
			// click handler serve both history and search results.
			PoiItem poi = new PoiItem("",new LatLonPoint(saved.lat, saved.lon),saved.name,saved.addition);
			listpoi.add(poi);
		}
		
		adapter = new RouteSearchAdapter(this);
		adapter.setPOIs(listpoi);
		suggestionAdapter = new SearchSuggestionAdapter(this);
		listView.setAdapter(adapter);
	}
	
	@Override
	protected void onStart() {
		inputs.requestFocus();
        inputMethodManager=(InputMethodManager)inputs.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is shown on the Timer thread after 1 s, and the timer cancels itself after
        // this single run; every onStart creates a new Timer.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask(){
			@Override
			public void run() {
				inputMethodManager.showSoftInput(inputs, 0);	
				timer.cancel();
			}
        }, 1000l);

        // Listeners are set again on every onStart and replace the earlier ones.
        inputs.setOnEditorActionListener(new TextView.OnEditorActionListener(){

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
		        if ( actionId==EditorInfo.IME_ACTION_NEXT || actionId==EditorInfo.IME_ACTION_DONE
		        		|| actionId==EditorInfo.IME_ACTION_GO || actionId==EditorInfo.IME_ACTION_SEARCH)
		        {
		        	// startSearch already opens the dialog, so this second call does nothing
		        	// because waitsShow is true. Returning false leaves the IME's own handling of
		        	// the action in place.
		        	if ( startSearch() )
		        		startProgressDlg();
		        }
				return false;
			}
        });
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if ( isSuggestion==false )
				{
					Intent intent = new Intent(RouteSearchActivity.this,RouteActivity.class);
		            // The intent is only a carrier for extras, since it goes to setResult and is
		            // never started; the picked row's fields become the result.
		            intent.putExtra("lon", adapter.getData(position).getLatLonPoint().getLongitude());
		            intent.putExtra("lat", adapter.getData(position).getLatLonPoint().getLatitude());
		            intent.putExtra("name", adapter.getData(position).getTitle());
		            intent.putExtra("city", adapter.getData(position).getCityName());	
					setResult(RouteActivity.ID_LOC_SET,intent);
					finish();
				}
				else
				{
					String key = suggestionAdapter.getKey(position);
					if ( key!=null )
					{
						inputs.setText(key);
					}
				}
			}
        });

        super.onStart();
	}

    @Override
    protected void onResume() {
        // Cleared again in onPause, so transit replies that arrive while paused are not delivered
        // here.
        TransitDataManager.getInstance().setCallback(this);
        super.onResume();
    }
    
    private void startProgressDlg()
    {
		if ( waitsShow==false )
		{
	        waitingDlg = new WaitsDialog(RouteSearchActivity.this, R.style.WaitingDialog);
	        waitingDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
	             @Override
	             public void onCancel(DialogInterface dialog) {
	            }
	        });
	        waitingDlg.setText("查询中请稍后……");
	        waitingDlg.setContentView(R.layout.layout_warning);
	        waitingDlg.show();
	        waitsShow = true;
		}
    }
    
    private void endProgressDlg()
    {
		// Does nothing when no dialog is open, so every merge can call it.
		if ( waitingDlg!=null )
		{
            waitingDlg.cancel();
            waitingDlg = null;
            waitsShow = false;
		}
    }

	@OnClick(R.id.id_top_back)
	public void onBackClicked(View v)
	{
		finish();
	}
	
	public void onMyLocation(View v)
	{
		// myPos stays null until a position is known. The returned name is the address with "附近"
		// appended.
		if ( Common.getInstance().myPos==null )
		{
			Toast.makeText(RouteSearchActivity.this, "暂无当前位置信息。", Toast.LENGTH_SHORT).show();
		}
		else
		{
            Intent intent = new Intent(RouteSearchActivity.this,RouteActivity.class);
            intent.putExtra("lon", Common.getInstance().myPos.getLongitude());
            intent.putExtra("lat", Common.getInstance().myPos.getLatitude());
            intent.putExtra("name", Common.getInstance().myPos.getAddress()+"附近");
            intent.putExtra("city", Common.getInstance().myPos.getCity());	
            setResult(RouteActivity.ID_LOC_SET,intent);
            finish();
		}
	}
	
	public void onFav(View v)
	{
		// 收藏站点 
		Intent intent = new Intent(this,FavActivity.class);
		// 0x7b is sent both as the "function" extra and as the request code. onActivityResult
		// looks only at resultCode.
		intent.putExtra("function", 0x7b);
		startActivityForResult(intent,0x7b);
	}
	
	public void onMap(View v)
	{
		// 地图	
		Intent intent = new Intent(this,OnMapActivity.class);
		intent.putExtra("function", 0x7b);
		startActivityForResult(intent,0x7b);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// When FavActivity or OnMapActivity returns a place, its intent is forwarded unchanged to
		// this activity's caller, so a pick there also ends the search.
		if ( resultCode==RouteActivity.ID_LOC_SET )
		{
			setResult(RouteActivity.ID_LOC_SET, intent);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	/**
	 * Returns false and starts nothing for empty input. The three result fields are reset before
	 * either request is sent. Without the reset, a stale busstopResult from an earlier search
	 * would let the new POI reply trigger the merge before the new stops arrive.
	 */
	private boolean startSearch()
	{
		String key = inputs.getText().toString();
		if ( key.length()!=0 )
		{
			startProgressDlg();
			poiResult = null;
			isPoiReceived = false;
			busstopResult = null;
		    TransitDataManager.getInstance().getStopsByLikeName(key);

		    // 开始poi搜索
		    currentPage = 0;
	        query = new PoiSearch.Query(key, "", Common.getInstance().cityname);// 第一个参数表示搜索字符串，第二个参数表示poi搜索类型，第三个参数表示poi搜索区域（空字符串代表全国）
	        query.setPageSize(10);// 设置每页最多返回多少条poiitem
	        // Only the first page of up to 10 POIs is requested; currentPage is only ever set to
	        // 0.
	        query.setPageNum(currentPage);// 设置查第一页
	        poiSearch = new PoiSearch(this, query);
	        poiSearch.setOnPoiSearchListener(this);
	        poiSearch.searchPOIAsyn();// 异步搜索
			return true;
		} 
		return false;
	}
	
	private boolean startSuggestion()
	{
		return false;
	}
	
	@Override
	public void onPoiItemDetailSearched(PoiItemDetail detail, int rCode) {

	}

	@Override
	public void onPoiSearched(PoiResult result, int rCode) {
		// A failed search gives a null result; the bus stops are then shown alone.
		poiResult = result;
		isPoiReceived = true;
		onSearchResultsReceived();
	}
  
    @Override
    protected void onPause() {
        TransitDataManager.getInstance().setCallback(null);
        super.onPause();
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public void onSearch(View v)
	{
		// The return value is ignored, because startSearch opens the dialog itself.
		startSearch();
	}
	
	@Override
	public void onStopsReceived(List<BusStopData> stops, int type, int poiSearchId) {
		// Only the like-name stop reply counts toward the merge; other request types are ignored.
		if ( type==TransitDataManager.TYPE_GET_STOP_BYLIKENAME )
		{
			busstopResult = stops;
			onSearchResultsReceived();
		}
	}
	
	@Override
	public void onLineStopsReceived(BusLineData lineStops, int type,
			int poiSearchId) {

	}

	@Override
	public void onStopReceived(BusStopData stop, int type, int poiSearchId) {

	}

	@Override
	public void onLinesReceived(List<BusLineData> lines, int type,
			int poiSearchId) {

	}
	
	@Override
	public void onStopLinesReceived(BusStopData stop, int type,
			int poiSearchId) {

	}
	
	@Override
	public void onLineArrivalReceived(BusLineData line, int type, int poiSearchId) {
		
	}
	
	@Override
	public void onLineReceived(BusLineData line, int type,
			int poiSearchId) {

	}

	@Override
	public void onRequestErr(Exception err, int type, int poiSearchId) {
		if ( type==TransitDataManager.TYPE_GET_STOP_BYLIKENAME )
		{
			// A failed stop lookup becomes an empty list, so the merge still runs with POIs alone
			// and the dialog is closed.
			busstopResult = new ArrayList<BusStopData>();
			onSearchResultsReceived();
		}
	}
	
	/**
	 * Called after each reply and proceeds only once both have arrived. Stops come first, tagged
	 * "公交车站", then POIs tagged "poi". For example, 2 stops and 3 POIs give 5 rows with the stops
	 * at positions 0–1.
	 */
	private void onSearchResultsReceived()
	{
		if ( !isPoiReceived || busstopResult==null )
			return;
		List<PoiItem> suggestions = new ArrayList<PoiItem>();
		Iterator<BusStopData> it = busstopResult.iterator();
		while ( it.hasNext() )
		{
			BusStopData stop = it.next();
			PoiItem suggest = new PoiItem("",new LatLonPoint(stop.lat, stop.lon),stop.name,"");
			suggest.setTypeDes("公交车站");
			suggestions.add(suggest);
		}

		// A null poiResult falls back to an empty iterator, leaving only the stops.
		Iterator<PoiItem> itSuggest = poiResult==null ? new ArrayList<PoiItem>().iterator() : poiResult.getPois().iterator();
		while ( itSuggest.hasNext() )
		{
			PoiItem poiItem = itSuggest.next();
			poiItem.setTypeDes("poi");			
			suggestions.add(poiItem);
		}
		
		if ( suggestions.size()>0 )
		{
			listView.setVisibility(View.VISIBLE);
			// A new adapter replaces the history adapter. The click handler reads the adapter
			// field, so positions map onto the merged list.
			adapter = new RouteSearchAdapter(this);
			listView.setAdapter(adapter);	
			adapter.setPOIs(suggestions);
			adapter.notifyDataSetInvalidated();
		}
		else
		{
			// With no results the list is hidden, but the keyboard and the dialog are still closed
			// below.
			listView.setVisibility(View.GONE);
		}
		
		inputMethodManager.hideSoftInputFromWindow(inputs.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
		endProgressDlg();
	}

}
