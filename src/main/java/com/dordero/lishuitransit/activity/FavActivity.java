/*
 * Lists the saved favourites through FavAdapter and switches between a normal mode and an edit
 * mode that offers select-all, clear and delete. In a normal tap, a bike-share entry opens its
 * point, and a bus-line entry fills Common's busline and currentStop and opens
 * BusTransitInfoActivity. When the intent has "function" equal to 123, a tap instead returns the
 * entry's location to the caller. While resumed, the handler is registered with FavManager,
 * favourites are loaded, and a timer refreshes live data every 15 seconds and posts message 333 to
 * redraw the list; onPause undoes this.
 */
package com.dordero.lishuitransit.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dordero.lishuitransit.R;
import com.dordero.lishuitransit.adapters.FavAdapter;
import com.dordero.lishuitransit.data.BusLineData;
import com.dordero.lishuitransit.data.BusStopData;
import com.dordero.lishuitransit.data.Common;
import com.dordero.lishuitransit.data.FavData;
import com.dordero.lishuitransit.data.TransitData;
import com.dordero.lishuitransit.fav.FavManager;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 收藏夹
 */
@ContentView(R.layout.activity_fav)
public class FavActivity extends Activity {

	@ViewInject(R.id.id_top_divider)
	private LinearLayout divider;
	@ViewInject(R.id.listview)
	private ListView listView;
	@ViewInject(R.id.id_top_title)
	private TextView topTitle;
	@ViewInject(R.id.id_top_function)
	private Button topFunction;
	@ViewInject(R.id.id_fav_edit)
	private LinearLayout editLayout;
	@ViewInject(R.id.id_fav_all)
	private Button selAll;
	@ViewInject(R.id.id_fav_cancelall)
	private Button cancelAll;
	@ViewInject(R.id.id_fav_delete)
	private Button delete;


	private FavAdapter adapter;

	// state=0:表示normal状态
	// state=1:表示编辑状态
	private int state = 0;

	private Timer timer;
	/**
	 * Built in onCreate and handed to FavManager in onResume; onPause clears it from FavManager
	 * again.
	 */
	private Handler handler;

	/**
	 * True only when started with "function" 123; taps then return a location instead of opening
	 * details.
	 */
	private boolean fromSelect = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);

		topTitle.setText(R.string.fav_title);
		adapter = new FavAdapter(this);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (fromSelect) {// 将所选收藏地点返回给路线查询
					Intent intent = new Intent(FavActivity.this,
							RouteSearchActivity.class);
					// Returns lon, lat, name and a fixed city under result code
					// RouteActivity.ID_LOC_SET, then closes.
					intent.putExtra("lon", adapter.getData(position).lon);
					intent.putExtra("lat", adapter.getData(position).lat);
					intent.putExtra("name", adapter.getData(position).name);
					intent.putExtra("city", "丽水市");
					setResult(RouteActivity.ID_LOC_SET, intent);
					FavActivity.this.finish();
				} else {
					// Sets the map centre to the entry's position before opening its bike-share
					// point.
					if (adapter.getData(position).type == FavData.TYPE_BIKESHARE) {
						Common.getInstance().mapCenter = adapter
								.getData(position).getLatLng();
						BikeSharePointActivity.launch(FavActivity.this,adapter.getData(position).id);
					}  else if (adapter.getData(position).type == FavData.TYPE_BUSLINE) {
						// A fresh line is built from the entry's line ID, name and direction, with
						// a stop holding only the stop ID. BusTransitInfoActivity reads both from
						// Common.
						TransitData t = (TransitData) adapter
								.getData(position);
						Common.getInstance().busline = new BusLineData(
								t.lineId, t.lineName, t.direction);
						Common.getInstance().currentStop = new BusStopData();
						Common.getInstance().currentStop.ID = t.stopId;
						startActivityForResult(new Intent(FavActivity.this,
								BusTransitInfoActivity.class),
								111);
					}
				}
			}
		});
		divider.setVisibility(View.VISIBLE);
		topFunction.setVisibility(View.VISIBLE);
		// Applies the starting normal mode to the button text, the edit bar and the adapter.
		switchState();

		if (getIntent().hasExtra("function")) {
			int function = getIntent().getIntExtra("function", 0);
			// Selection mode hides the edit button and divider, so edit mode cannot be entered.
			if (function == 123) {
				fromSelect = true;
				topFunction.setVisibility(View.GONE);
				divider.setVisibility(View.GONE);
			}
		}

		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 333: // 数据更新提示
					// Reloads the adapter's data after each timer update and redraws every row.
					adapter.updataDatas();
					adapter.notifyDataSetInvalidated();
					break;
				case 334: // 添加成功
					Toast.makeText(FavActivity.this, "添加成功", Toast.LENGTH_SHORT)
							.show();
					break;
				case 335: // 删除成功
					Toast.makeText(FavActivity.this, "删除成功", Toast.LENGTH_SHORT)
							.show();
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}

		};
	}

	@Override
	protected void onResume() {
		// Registering before load lets FavManager post its messages to this activity's handler.
		FavManager.getInstance().setHandler(handler);
		FavManager.getInstance().load();
		timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				FavManager.getInstance().updateRealData();
				// Runs on the timer thread; the message makes the list redraw on the handler's
				// thread after each update.
				handler.sendEmptyMessage(333);
			}
		}, 1000, 15000);
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@OnClick(R.id.id_top_back)
	public void onBackClicked(View v) {
		finish();
	}

	@OnClick(R.id.id_top_function)
	public void onFunctionClicked(View v) {
		// Each press toggles between 0 (normal) and 1 (edit).
		if (state == 0) {
			state = 1;
		} else {
			state = 0;
		}

		switchState();
	}

	@OnClick(R.id.id_fav_addbusstop)
	public void onAddBusStop(View v) {
		BusTransitPointActivity.launch(this, 1);
	}

	@OnClick(R.id.id_fav_all)
	public void onSelectAll(View v) {
		adapter.selectAll(true);
		adapter.notifyDataSetInvalidated();
	}

	@OnClick(R.id.id_fav_cancelall)
	public void onCancelAll(View v) {
		adapter.selectAll(false);
		adapter.notifyDataSetInvalidated();
	}

	@OnClick(R.id.id_fav_delete)
	public void onDelete(View v) {
		// Removes the entries the adapter has marked as selected.
		adapter.delete();
		adapter.notifyDataSetInvalidated();
	}

	/**
	 * Applies state to the button text, the visibility of the edit bar and the adapter's row mode,
	 * then redraws all rows.
	 */
	public void switchState() {
		if (state == 0) {
			topFunction.setText(R.string.fav_edit);
			editLayout.setVisibility(View.GONE);
			adapter.setState(0);
		} else if (state == 1) {
			topFunction.setText(R.string.fav_finish);
			editLayout.setVisibility(View.VISIBLE);
			adapter.setState(1);
		}

		adapter.notifyDataSetInvalidated();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Detaching the handler and cancelling the timer stop updates until the next onResume
		// creates a new timer.
		FavManager.getInstance().setHandler(null);
		timer.cancel();
		super.onPause();
	}
}
