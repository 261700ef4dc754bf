/*
 * Receives RouteDataManager outcomes: HTTP failures with a code, or a parsed transfer list.
 */
package com.dordero.lishuitransit.request;

import com.dordero.lishuitransit.data.TransferData;
import com.lidroid.xutils.exception.HttpException;

import java.util.List;

public interface RouteReqResult {
    void onRequestErr(HttpException e, int errCode);
    void onTransferResult(List<TransferData> list,int result,int type);
}
