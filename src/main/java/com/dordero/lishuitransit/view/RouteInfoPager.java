/*
 * Shows one transit plan as a panel: it inflates a route-detail layout into itself, binds the
 * annotated child views, then fills them from the TransferData given to setLine. updateUI sets the
 * stop list adapter and the boarding, transfer and final stop labels. It also builds one image
 * strip from walk, arrow and bus icons and rendered line names. setLine needs a non-null value,
 * because updateUI reads its fields at once. onLayout records the handle and panel heights in
 * public fields for outside code.
 */
package com.dordero.lishuitransit.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dordero.lishuitransit.R;
import com.dordero.lishuitransit.adapters.RouteDetialAdapter;
import com.dordero.lishuitransit.data.TransferData;
import com.dordero.lishuitransit.functions.RouteInfoHandleListener;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

/****
 * 公交线信息布局
 * 
 */
public class RouteInfoPager extends LinearLayout {
	private Context context;

	/**
	 * getHandle returns this as a LinearLayout, and onLayout reads its getLayoutHeight into
	 * handleHeight.
	 */
	@ViewInject(R.id.id_routeinfo_bar)
	private RouteInfoHandle handle;

	@ViewInject(R.id.id_routeinfo_content)
	private LinearLayout content;

	@ViewInject(R.id.listview)
	private ListView listView;

	@ViewInject(R.id.id_route_type)
	private TextView title;

	@ViewInject(R.id.id_route_time)
	private TextView time;
	@ViewInject(R.id.id_route_length)
	private TextView length;
	@ViewInject(R.id.id_route_onfoot)
	private TextView onfoot;
	@ViewInject(R.id.id_route_info)
	private ImageView linesInfo;

	/**
	 * Holds the last value passed to setLine and stays null until then.
	 */
	private TransferData line;

	private RouteInfoHandleListener handleListener;
	
	/**
	 * Changed only in onLayout, and only when the handle reports a non-zero height, so it keeps
	 * the last non-zero value.
	 */
	public int handleHeight;
	/**
	 * The panel's own height from the last layout pass, bottom minus top.
	 */
	public int pagerHeight;


	@SuppressLint("NewApi")
	public RouteInfoPager(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initUI(context);
	}

	public RouteInfoPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		initUI(context);
	}

	public RouteInfoPager(Context context) {
		super(context);
		initUI(context);
	}

	private void initUI(Context context) {
		this.context = context;
		// attachToRoot is true, so the inflated views become children of this panel, and injection
		// must come after it so the annotated ids exist in this hierarchy.
		LayoutInflater.from(context).inflate(R.layout.adapter_routedetial, this,
				true);
		ViewUtils.inject(this);
	}

	public void setLine(TransferData line) {
		this.line = line;
		updateUI();
		
	}

	private void updateUI() {
		listView.setAdapter(new RouteDetialAdapter(context, line));
		// The time, length and onfoot views are reused for stop names: boarding stop, then
		// transfer stop or stop count, then final stop.
		title.setVisibility(View.GONE);
		List<Bitmap> stepsInfo = new ArrayList<Bitmap>();
		// For a direct trip the strip reads walk, arrow, bus, line name, arrow, walk; a transfer
		// inserts arrow, bus and the second line name before the last arrow.
		if (line.firstLine != null && line.firstLine.size() > 0) {
			stepsInfo.add(getWalk());
			stepsInfo.add(getArrow());
			stepsInfo.add(getBus());
			stepsInfo.add(getText(line.start.lineName));
			time.setText(line.firstLine.get(0).stopName+"站");
		}
		if (line.secondLine != null && line.secondLine.size() > 0) {

			stepsInfo.add(getArrow());
			stepsInfo.add(getBus());
			stepsInfo.add(getText(line.end.lineName));
			length.setText(line.middle.stopName+"站");
			onfoot.setText(line.secondLine.get(line.secondLine.size() - 1).stopName+"站");
		} else {
			if (line.firstLine != null && line.firstLine.size() > 0) {
				// Shows hops, not stops: a five-stop firstLine gives "经4站".
				length.setText("经"+(line.firstLine.size() - 1)+"站");
				onfoot.setText(line.firstLine.get(line.firstLine.size() - 1).stopName+"站");
			}
		}
		
		stepsInfo.add(getArrow());
		stepsInfo.add(getWalk());
		linesInfo.setImageBitmap(getLineInfo(stepsInfo));
		
	}

	public LinearLayout getHandle() {
		return handle;
	}

	public LinearLayout getContent() {
		return content;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if(handle.getLayoutHeight() != 0)
	    {
	    	handleHeight = handle.getLayoutHeight();
	    }
		pagerHeight = b-t;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {

		super.dispatchDraw(canvas);
	}

	private Bitmap getWalk() {
		return BitmapFactory.decodeResource(context.getResources(),
				R.drawable.routeplan_icon_people);
	}

	private Bitmap getBus() {
		return BitmapFactory.decodeResource(context.getResources(),
				R.drawable.routeplan_icon_bus);
	}

	private Bitmap getText(String text) {

		TextPaint textPaint = new TextPaint();
		textPaint.setAntiAlias(true);
		// Size in pixels; the bitmap is the measured text width plus 20 px wide and a fixed 54 px
		// tall, so 100 px of text gives 120 by 54.
		textPaint.setTextSize(28);
		textPaint.setColor(context.getResources().getColor(
				R.color.transit_route_name));
		Bitmap newBitmap = Bitmap.createBitmap(
				(int) textPaint.measureText(text) + 20, 54,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(newBitmap);
		StaticLayout sl =  new StaticLayout(text, textPaint,
		        (int)textPaint.measureText(text) + 20, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);  
		// Shifts the centered text 10 px down inside the 54 px bitmap.
		canvas.translate(0, 10);
		sl.draw(canvas);
		return newBitmap;
	}

	private Bitmap getArrow() {
		return BitmapFactory.decodeResource(context.getResources(),
				R.drawable.routeplan_icon_arrow);
	}

	private Bitmap getMetro() {

		return BitmapFactory.decodeResource(context.getResources(),
				R.drawable.routeplan_icon_metro);

	}

	// joins the bitmaps side by side into one strip
	private Bitmap getLineInfo(List<Bitmap> pictures) {
		// Returns null for an empty list and the first bitmap itself for a single item. Each join
		// takes the height of the taller of the two pieces.
		Bitmap ret = null;
		for (Bitmap picture : pictures) {
			if (ret == null) {
				ret = picture;
			} else {

				Bitmap joined = Bitmap.createBitmap(ret.getWidth()
						+ picture.getWidth(), Math.max(ret.getHeight(), picture.getHeight()),
						Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(joined);
				// Both pieces are drawn at y 0, so shorter icons line up at the top; a 40 px piece
				// joined to a 30 px one gives a 70 px wide result.
				canvas.drawBitmap(ret, 0, 0, null);
				canvas.drawBitmap(picture, ret.getWidth(), 0, null);
				ret = joined;
			}
		}
		return ret;
	}

	private String formatDist(int dist) {
		// Distances of 1000 m or more are cut to whole hundreds before dividing, so 1234 gives 12
		// * 100 / 1000 = 1.2 and shows "1.2千米".
		return dist < 1000 ? dist + "米"
				: 1.0 * (dist / 100) * 100 / 1000 + "千米";
	}

	private String formatTime(long time) {
		// Input is seconds, truncated to minutes: 3725 s is 62 minutes and shows "1小时2分钟".
		long minutes = time / 60;
		return minutes < 60 ? minutes + "分钟" : minutes / 60 + "小时" + minutes % 60 + "分钟";
	}

	public TransferData getLine() {
		return line;
	}
}
