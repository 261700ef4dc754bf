/*
 * Plain holder pairing a search key with its district text.
 */
package com.dordero.lishuitransit.data;

public class SearchSuggestionData{
	public String key;
	public String district;
}
