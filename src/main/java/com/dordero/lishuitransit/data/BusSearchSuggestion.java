/*
 * Plain holder for one search suggestion, with public fields filled by callers.
 */
package com.dordero.lishuitransit.data;

public class BusSearchSuggestion {

	public String name;
	public String info;
	public Object data;
	public int type;

	public BusSearchSuggestion() {

	}
}
