/*
 * Shows the stops of one bus line with live arrival information and lets the user select a stop,
 * flip the direction and mark the stop as a favourite. onCreate takes the line from the current
 * stop's line list when the intent has a "lineindex" extra, and otherwise from Common's busline,
 * preferring a downloaded copy. The activity registers itself as the TransitDataManager callback
 * and asks for stops or arrivals. The replies are copied into the line field and shown through
 * updateList or through handler messages 100 (header) and 101 (list). While the activity is
 * resumed, a timer requests arrivals every 15 seconds, and onPause detaches the callback and stops
 * the timer.
 */
package com.dordero.lishuitransit.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dordero.lishuitransit.R;
import com.dordero.lishuitransit.adapters.BusLineInfoAdapter;
import com.dordero.lishuitransit.data.BusLineData;
import com.dordero.lishuitransit.data.BusStopData;
import com.dordero.lishuitransit.data.Common;
import com.dordero.lishuitransit.data.TransitData;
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

@ContentView(R.layout.activity_bustransitinfo)
public class BusTransitInfoActivity extends Activity implements RequestResults {

	/**
	 * Indexed by direction + 1 in setInfo, so directions -1, 0 and 1 select entries 0, 1 and 2.
	 */
	private static int[] mBusSitResId = new int[] { R.drawable.bus_change_x,
			R.drawable.bus_change_r, R.drawable.bus_change_l };
	/**
	 * The line on screen; the request callbacks write stops, arrivals and directionName into this
	 * object rather than replacing it.
	 */
	private BusLineData line;

	@ViewInject(R.id.title)
	private TextView title;
	@ViewInject(R.id.id_bussitoneinfo_icon)
	private ImageView ivIcon;
	@ViewInject(R.id.listview)
	private ListView mListView;
	@ViewInject(R.id.id_btn_addfav)
	private Button mBtnAddFav;

	private BusLineInfoAdapter mBusLineInfoAdapter;
	/**
	 * Mirrors whether the adapter's selected stop is a favourite; checkFavStation copies it to the
	 * button's selected state.
	 */
	private boolean mIsFav;

	/**
	 * Created anew in each onResume and cancelled in onPause, because a cancelled Timer cannot
	 * schedule again.
	 */
	private Timer queryTimer;

	private WaitsDialog waitingDlg;
	/**
	 * -1 means no stop is selected yet; updateList and handler message 101 then look the stop up
	 * from Common's currentStop.
	 */
	private int index = -1;// 当前站点
	/**
	 * Keeps startProgressDlg from opening a second dialog while one is showing.
	 */
	private boolean waitsShow = false;

	/**
	 * -1 means jump to the selected stop on refresh instead of restoring a scroll position.
	 */
	private int scrollY = -1;// 刷新时保持列表位置不变量

	@SuppressLint("NewApi")
	protected @Override
	void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		TransitDataManager.getInstance().setCallback(this);
		if (getIntent().hasExtra("lineindex")) {// 从多路公交列表合并线路情况
			// The line at lineindex in the current stop's list is used; when the index is past the
			// end of the list, line stays null.
			int lineindex = getIntent().getIntExtra("lineindex", -1);
			List<BusLineData> lines = Common.getInstance().currentStop.lines;
			line = null;
			if (lines != null && lines.size() > lineindex) {
				line = lines.get(lineindex);
				line.updateArrivalInfo();
				// Without stops, they are requested and onLineStopsReceived fills them in later;
				// with stops, the header text is built from the first and last stop names.
				if(line.stops == null||line.stops.size()==0){
					TransitDataManager.getInstance().getStopsByLineId(line.ID,
							line.direction);
				}else {
					TransitData last = line.stops.get(line.stops.size() - 1);
					TransitData first= line.stops.get(0);
					line.directionName="起点站："+first.stopName+"\n终点站："+last.stopName;
				}
			}
			updateList();// 有线路号，但是线路站点是空的，也可以更新
		} else {
			// Common's busline is replaced by the copy from getBuslineDownloaded when one exists
			// for the same ID.
			line = Common.getInstance().busline;
			BusLineData cachedLine = Common.getInstance().getBuslineDownloaded(
					line.ID);
			if (cachedLine != null) {
				line = cachedLine;
			}

			// Any direction other than 0 or 1 becomes 0, so requests, the direction flip and the
			// icon index all start from a known value.
			if (line.direction != 0
					&& line.direction != 1) {
				line.direction = 0;
			}

			// Stops are fetched first, and their reply asks for arrivals; if the stops are already
			// present, arrivals are requested and the list is drawn at once.
			if (line.stops == null || line.stops.size() == 0) {
				TransitDataManager.getInstance().getStopsByLineId(line.ID,
						line.direction);
			} else {
				TransitDataManager.getInstance().getArriveInfoByLineId(line.ID);
				updateList();
			}
		}

		// Tapping the icon flips the direction between 0 and 1 and asks for that direction's
		// stops; onLineStopsReceived accepts only a reply matching the new direction.
		ivIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (line.direction == 0) {
					line.direction = 1;
				} else {
					line.direction = 0;
				}
				TransitDataManager.getInstance().getStopsByLineId(line.ID,
						line.direction);
			}
		});

		// Remembers the first visible row whenever scrolling stops, so later refreshes in
		// updateList return to it instead of jumping to the selected stop.
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					scrollY = mListView.getFirstVisiblePosition();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});

		if (line != null) {
			title.setText(line.name);
		}
		// Still false here when the adapter has not been built yet, for example while stops are
		// being fetched.
		mIsFav = isFavByDatabase();
		checkFavStation();
		setInfo(line);
	}

	@SuppressLint("NewApi")
	/**
	 * 刷新列表
	 */
	private void updateList() {
			// The adapter is built once with the current index and then reused, and it is given
			// the line again on every refresh.
			if (mBusLineInfoAdapter == null) {
				mBusLineInfoAdapter = new BusLineInfoAdapter(this, index);
			}
			mBusLineInfoAdapter.setBusline(line);
			mListView.setAdapter(mBusLineInfoAdapter);
			// The stop is looked up only while index is -1, so a stop the user tapped stays
			// selected across refreshes.
			if (Common.getInstance().currentStop != null && index == -1) {
			 index = line.getStopIndex(Common.getInstance().currentStop.ID);
			}
			mBusLineInfoAdapter.setSelected(index);
			mBusLineInfoAdapter.notifyDataSetInvalidated();
			// When scrollY is -1 the list jumps to the selected stop. Otherwise it returns to the
			// saved scroll position.
			if (scrollY == -1) {
				mListView.setSelection(index);
			} else {
				mListView.setSelection(scrollY);
			}
			// A tap stores the row as index, so the next updateList keeps that row selected.
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					index = position;
					onSelected(index);
				}
			});
			// Each rebuild reads the favourite state of the selected stop again from the adapter.
			mIsFav = mBusLineInfoAdapter.isFav();
			checkFavStation();
	}

	/**
	 * Marks the tapped row and updates the favourite button for the newly selected stop.
	 */
	private void onSelected(int position) {
		mBusLineInfoAdapter.setSelected(position);
		mBusLineInfoAdapter.notifyDataSetChanged();
		mIsFav = mBusLineInfoAdapter.isFav();
		checkFavStation();
	}

	/**
	 * 设置顶部信息
	 */
	private void setInfo(BusLineData line) {
		if (line != null) {
			// For example, direction 0 gives iconIndex 1 and the bus_change_r background; values
			// outside the array leave the icon unchanged.
			int iconIndex = line.direction + 1;
			if ((iconIndex >= 0) && (iconIndex < mBusSitResId.length)) {
				ivIcon.setBackgroundResource(mBusSitResId[iconIndex]);
			}
			// The views are looked up on each call because they are not injected fields.
			TextView tvdirName = (TextView) findViewById(R.id.id_bussitoneinfo_name);
			tvdirName.setText(line.directionName);
			TextView tvstartName = (TextView) findViewById(R.id.id_bussitoneinfo_start_name);
			TextView tvendName = (TextView) findViewById(R.id.id_bussitoneinfo_end_name);
			if (line != null) {
				tvstartName.setText(line.firstTime);
				tvendName.setText(line.lastTime);
			}
			TextView tvpriceName = (TextView) findViewById(R.id.id_bussitoneinfo_price_name);
			tvpriceName.setText(line.fare);
		}
	}

	private void checkFavStation() {
		mBtnAddFav.setSelected(mIsFav);
	}

	/**
	 * Whether the selected stop and this line are among the favourites FavManager holds. False until
	 * the list has been built.
	 */
	boolean isFavByDatabase() {
		return mBusLineInfoAdapter != null && mBusLineInfoAdapter.isFav();
	}

	@OnClick(2131165202)
	public void onBack(View v) {
		finish();
	}

	@OnClick(2131165206)
	public void onRefresh(View v) {
		// The dialog is closed in onLineArrivalReceived, or in onRequestErr when the request fails.
		TransitDataManager.getInstance().getArriveInfoByLineId(line.ID);
		startProgressDlg();
	}

	@OnClick(R.id.id_btn_addfav)
	public void onAddFav(View v) {
		// The flag is flipped first, and the adapter then adds or removes the selected stop from
		// favourites to match.
		mIsFav = !mIsFav;
		if (mIsFav) {
			mBusLineInfoAdapter.addFav();
			Toast.makeText(this, "收藏成功！", Toast.LENGTH_SHORT).show();
		} else {
			mBusLineInfoAdapter.deleteFav();
			Toast.makeText(this, "取消收藏！", Toast.LENGTH_SHORT).show();
		}
		checkFavStation();
	}

	@Override
	protected void onResume() {
		TransitDataManager.getInstance().setCallback(this);
		// The first request runs 1000 ms after resuming and then every 15000 ms on the timer's own
		// thread.
		queryTimer = new Timer();
		queryTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				TransitDataManager.getInstance().getArriveInfoByLineId(
						line.ID);
			}
		}, 1000, 15000);
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Replies that arrive while the activity is paused no longer reach it, and polling stops
		// until onResume.
		TransitDataManager.getInstance().setCallback(null);
		queryTimer.cancel();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onStopsReceived(List<BusStopData> stops, int reqType, int serial) {

	}

	@Override
	public void onLineStopsReceived(BusLineData line, int reqType, int serial) {
		// The parameter shadows the field, and only its stops are copied into the shown line.
		// index is reset so the selection is found again from currentStop. A reply for another
		// line or direction, asked for by the line list or an earlier direction flip, is ignored.
		if (line != null && line.ID == this.line.ID && line.direction == this.line.direction
				&& line.stops != null && line.stops.size() != 0) {
			this.line.stops = line.stops;
			TransitDataManager.getInstance().getArriveInfoByLineId(line.ID);
			index = -1;
			updateList();
			// The header becomes "start stop / end stop" taken from the new list's first and last
			// entries.
			TransitData last = line.stops.get(line.stops.size() - 1);
			TransitData first= line.stops.get(0);
			this.line.directionName="起点站："+first.stopName+"\n终点站："+last.stopName;
			// Message 100 redraws the header and message 101 reattaches the list adapter.
			handler.sendEmptyMessage(100);
			handler.sendEmptyMessage(101);
		}
	}

	@Override
	public void onLinesReceived(List<BusLineData> lines, int reqType, int serial) {
		if (lines != null && lines.size() > 0) {
			line.direction = lines.get(0).direction;
			line.stops = lines.get(0).stops;
			line.arrivals = lines.get(0).arrivals;
			line.getArrivalInfo(-1);
			TransitData last = line.stops.get(line.stops.size() - 1);
			TransitData first= line.stops.get(0);
			line.directionName="起点站："+first.stopName+"\n终点站："+last.stopName;
			handler.sendEmptyMessage(100);
		}
		// A new adapter with row 0 selected is built and posted whether or not any lines came
		// back, so an empty reply still redraws the current line.
		mBusLineInfoAdapter = new BusLineInfoAdapter(this, 0);
		mBusLineInfoAdapter.setBusline(line);
		handler.sendEmptyMessage(101);
	}

	/**
	 * Runs on the thread that created the activity. Message 100 refreshes the header, and 101
	 * picks the stop from currentStop while index is -1 and reattaches the adapter.
	 * ARRIVAL_UPDATED builds an adapter with row 0 selected when none exists, then redraws.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 100) {
				setInfo(line);
			} else if (msg.what == 101) {
				if (Common.getInstance().currentStop != null && index == -1) {
					index = line.getStopIndex(Common.getInstance().currentStop.ID);
					mBusLineInfoAdapter.setSelected(index);
				}
				mListView.setAdapter(mBusLineInfoAdapter);
				mBusLineInfoAdapter.notifyDataSetChanged();
			} else if (msg.what == BusLineData.ARRIVAL_UPDATED) {
				if (mBusLineInfoAdapter == null) {
					mBusLineInfoAdapter = new BusLineInfoAdapter(
							BusTransitInfoActivity.this, 0);
					mBusLineInfoAdapter.setBusline(line);
					mListView.setAdapter(mBusLineInfoAdapter);
				}
				mBusLineInfoAdapter.notifyDataSetChanged();
			}
			super.handleMessage(msg);
		}

	};

	@Override
	public void onStopReceived(BusStopData stop, int reqType, int serial) {
		if (line != null && line.stops != null) {
			Iterator<TransitData> itor = line.stops.iterator();
			TransitData last = line.stops.get(line.stops.size() - 1);
			while (itor.hasNext()) {
				TransitData d = itor.next();
				if (d.stopId == stop.ID) { // find the station
					d.stopName = stop.name;
					if (last.stopId == d.stopId) {
						line.directionName = stop.name + "方向";
						handler.sendEmptyMessage(100);
					}
					break;
				}
			}
			mBusLineInfoAdapter.notifyDataSetInvalidated();
		}
	}

	@Override
	public void onStopLinesReceived(BusStopData stop, int reqType, int serial) {

	}

	@Override
	public void onLineArrivalReceived(BusLineData arrivalLine, int reqType,
			int serial) {
		// Keeps only this line's arrivals in the direction being shown, replacing the previous
		// ones. A reply for another line, requested by the line list, can still arrive here.
		if (line != null && arrivalLine.arrivals != null) {
			// Old arrivals are cleared before filtering, so arrivals from an earlier reply or
			// direction never remain.
			if (line.arrivals == null)
				line.arrivals = new ArrayList<TransitData>();
			line.arrivals.clear();
			Iterator<TransitData> itor = arrivalLine.arrivals.iterator();

			while (itor.hasNext()) {
				TransitData data = itor.next();
				if (data.direction == line.direction && data.lineId == line.ID) {
					line.arrivals.add(data);
				}
			}
			// Recomputes per-stop arrival data from the filtered list before the list is redrawn.
			line.updateArrivalInfo();
		}
		if (mBusLineInfoAdapter != null) {
			index = mBusLineInfoAdapter.getSelected();// 考虑刷新时保持原来收藏的站点选中
			updateList();
		}
		// Closes the refresh dialog after every reply, including one that carried no arrivals.
		endProgressDlg();
	}

	@Override
	public void onLineReceived(BusLineData line, int reqType, int serial) {

	}

	@Override
	public void onRequestErr(Exception e, int errCode, int serial) {
		// A failed request only closes the dialog; the list keeps its last data.
		endProgressDlg();
	}

	// 开启进度条对话框
	private void startProgressDlg() {
		// Opening the dialog is skipped while one is showing, so repeated refresh taps open only
		// one.
		if (!waitsShow) {
			waitingDlg = new WaitsDialog(this, R.style.WaitingDialog);
			waitingDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {

				}
			});
			waitingDlg.setText("数据更新中请稍后……");
			waitingDlg.setContentView(R.layout.layout_warning);
			waitingDlg.show();
			waitsShow = true;
		}
	}

	// 关闭进度条对话框
	private void endProgressDlg() {
		// Does nothing when no dialog is open, so replies from the timer's polling can call it
		// too.
		if (waitingDlg != null) {
			waitingDlg.cancel();
			waitingDlg = null;
			waitsShow = false;
		}
	}
}
