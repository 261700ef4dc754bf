/*
 * Bike-share station favourite; the constructor sets its type to TYPE_BIKESHARE.
 */
package com.dordero.lishuitransit.data;

public class ShareBikeStation extends FavData{
	public int buy;
	public int sell;
	public String updateTime;
	public ShareBikeStation(){
		this.setType(TYPE_BIKESHARE);
	}
}
