/*
 * Listener for bus line and stop requests. Each result carries a request type and a serial number,
 * so a caller can match a reply to the request it sent. Failures pass an Exception with the same
 * type and serial.
 */
package com.dordero.lishuitransit.request;

import com.dordero.lishuitransit.data.BusLineData;
import com.dordero.lishuitransit.data.BusStopData;

import java.util.List;

public interface RequestResults {
	public void onLineReceived(BusLineData line, int type, int serial);

	public void onLinesReceived(List<BusLineData> lines, int type, int serial);
	
	public void onStopReceived(BusStopData station, int type, int serial);

	public void onStopsReceived(List<BusStopData> stops, int type, int serial);
	
	public void onLineStopsReceived(BusLineData line, int type, int serial);
	
	public void onStopLinesReceived(BusStopData station, int type, int serial);
	
	public void onLineArrivalReceived(BusLineData line, int type, int serial);
	
	public void onRequestErr(Exception e, int type, int serial);
}
