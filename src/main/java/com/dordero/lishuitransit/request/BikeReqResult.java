/*
 * Receives BikeDataManager replies: a station list or an HTTP failure, each tagged with its
 * request serial.
 */
package com.dordero.lishuitransit.request;

import com.dordero.lishuitransit.data.ShareBikeStation;
import com.lidroid.xutils.exception.HttpException;

import java.util.List;

public interface BikeReqResult {
	public void onBikesReceived(List <ShareBikeStation> list, int type, int serial);
	public void onRequestErr(HttpException e, int errcode, int serial);
}
