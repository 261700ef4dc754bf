/*
 * Listener for FavDataManager's listener requests: fetched favourites, add or delete outcomes, and
 * HTTP failures with errCode.
 */
package com.dordero.lishuitransit.request;

import com.dordero.lishuitransit.data.FavData;
import com.lidroid.xutils.exception.HttpException;

import java.util.List;

public interface FavReqResult {
	public void onFavsReceived(List <FavData> list, int type);
	public void onAddResult(boolean success, int type);
	public void onDelResult(boolean success, int type);
	public void onRequestErr(HttpException e, int errcode);
}
