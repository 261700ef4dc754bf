// Stand-in for the AMap SDK: keyword place search over the stand-in Lishui place list, answered on the main thread; without a network connection it fails (no result, code 27).
package com.amap.api.services.poisearch;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.PlaceData;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.List;

public class PoiSearch {
	private final Context context;
	private final Query query;
	private OnPoiSearchListener listener;

	public PoiSearch(Context context, Query query) {
		this.context = context;
		this.query = query;
	}

	public void setOnPoiSearchListener(OnPoiSearchListener listener) {
		this.listener = listener;
	}

	public void searchPOIAsyn() {
		List<PoiItem> all = PlaceData.search(query.keyword, query.city);
		int from = Math.min(all.size(), query.pageNum * query.pageSize);
		final PoiResult result = new PoiResult(new ArrayList<PoiItem>(all.subList(from, Math.min(all.size(), from + query.pageSize))));
		final OnPoiSearchListener l = listener;
		NetworkInfo net = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		final boolean online = net != null && net.isConnected();
		new Handler(Looper.getMainLooper()).post(() -> {
			if (l != null) l.onPoiSearched(online ? result : null, online ? 0 : 27);
		});
	}

	public static class Query {
		private final String keyword, city;
		private int pageSize = 20, pageNum;

		/**
		 * The category is dropped, while AMap's search filters by it.
		 */
		public Query(String keyword, String category, String city) {
			this.keyword = keyword;
			this.city = city;
		}

		public void setPageSize(int pageSize) {
			this.pageSize = pageSize;
		}

		public void setPageNum(int pageNum) {
			this.pageNum = pageNum;
		}
	}

	public interface OnPoiSearchListener {
		void onPoiSearched(PoiResult result, int rCode);

		void onPoiItemDetailSearched(PoiItemDetail detail, int rCode);
	}
}
