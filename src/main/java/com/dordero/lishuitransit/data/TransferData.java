/*
 * Holder grouping three TransitData points (start, end, middle) with two TransitData lists.
 */
package com.dordero.lishuitransit.data;

import java.util.List;

public class TransferData {
	public TransitData start;
	public TransitData end;
	public TransitData middle;
	public List<TransitData> firstLine;
	public List<TransitData> secondLine;
}
