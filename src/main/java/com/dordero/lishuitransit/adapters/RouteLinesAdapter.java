/*
 * Feeds a list of transfer route plans in which each row is a RouteInfoPager built up front rather
 * than inflated on demand. setLines stores the plans and, for a non-null list, replaces
 * Common.routeInfos with one pager per plan, its content view hidden. getView then returns the
 * pager at the same position, so setLines must run before the list is laid out. Private helpers
 * decode route icons, render text into a bitmap, join bitmaps side by side and format distances
 * and durations.
 */
package com.dordero.lishuitransit.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordero.lishuitransit.R;
import com.dordero.lishuitransit.data.Common;
import com.dordero.lishuitransit.data.TransferData;
import com.dordero.lishuitransit.view.RouteInfoPager;

import java.util.ArrayList;
import java.util.List;

public class RouteLinesAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Null until setLines is called; getCount then reports 0 rows.
	 */
	private List<TransferData> transfers;

	static class ViewHolder {
		TextView title;
		ImageView lines;
		TextView onfoot;
		TextView length;
		TextView time;
	}

	public RouteLinesAdapter(Context context) {
		super();
		this.context = context;
	}

	@Override
	public int getCount() {
		return transfers != null ? transfers.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return transfers != null ? transfers.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * convertView is ignored; the row is the shared pager, so positions must match the list last
	 * passed to setLines.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 每条路线的视图在 setLines 中预先创建
		return Common.getInstance().routeInfos.get(position);
	}

	public void setLines(List<TransferData> lines) {
		this.transfers = lines;
		// A null list clears transfers but leaves the previous Common.routeInfos in place.
		if (transfers != null) {
			Common.getInstance().routeInfos = new ArrayList<RouteInfoPager>();
			for (TransferData transfer : lines) {
				RouteInfoPager routeInfoPager = new RouteInfoPager(context);
				routeInfoPager.getContent().setVisibility(View.GONE);
				routeInfoPager.setLine(transfer);
				Common.getInstance().routeInfos.add(routeInfoPager);
			}
		}
	}

	public List<TransferData> getLines() {
		return transfers;
	}

	public TransferData getData(int position) {
		return (transfers != null && position >= 0 && position < transfers
				.size()) ? transfers.get(position) : null;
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
		textPaint.setTextSize(28);
		textPaint.setColor(context.getResources().getColor(
				R.color.transit_route_name));

		// Width is the measured text plus 20 px and height is fixed at 54 px; the layout below
		// uses the same width, and the canvas is shifted 10 px down before drawing.
		Bitmap bitmap = Bitmap.createBitmap(
				(int) textPaint.measureText(text) + 20, 54,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		StaticLayout sl = new StaticLayout(text, textPaint, (int) textPaint
				.measureText(text) + 20, Layout.Alignment.ALIGN_CENTER, 1, 0, false);
		canvas.translate(0, 10);
		sl.draw(canvas);
		return bitmap;
	}

	private Bitmap getArrow() {
		return BitmapFactory.decodeResource(context.getResources(),
				R.drawable.routeplan_icon_arrow);
	}

	private Bitmap getMetro() {
		return BitmapFactory.decodeResource(context.getResources(),
				R.drawable.routeplan_icon_metro);
	}

	// 将多张图片横向拼接为一张
	private Bitmap getLineInfo(List<Bitmap> lineInfos) {
		// An empty list returns null; each join creates a new bitmap whose height comes from the
		// bitmap being appended.
		Bitmap ret = null;
		for (Bitmap picture : lineInfos) {
			if (ret == null) {
				ret = picture;
			} else {
				Bitmap joined = Bitmap.createBitmap(
						ret.getWidth() + picture.getWidth(), picture.getHeight(),
						Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(joined);
				canvas.drawBitmap(ret, 0, 0, null);
				canvas.drawBitmap(picture, ret.getWidth(), 0, null);
				ret = joined;

			}
		}

		return ret;
	}

	private String formatDist(int dist) {
		// Metres under 1000, otherwise kilometres truncated to hundreds of metres: 1234 gives 12 *
		// 100.0 / 1000 = "1.2千米", while 999 gives "999米".
		return dist < 1000 ? "" + dist + "米" : ""
				+ (((dist / 100) * 100.0) / 1000) + "千米";
	}

	private String formatTime(int time) {
		// time is in seconds: 3725 gives 62 minutes, then "1小时2分钟"; 59 gives "0分钟".
		int minutes = time / 60;
		return minutes < 60 ? "" + minutes + "分钟" : "" + (minutes / 60) + "小时" + (minutes % 60) + "分钟";
	}
}
