/*
 * Result callback for one request: a value on success, or an error code and message.
 */
package com.dordero.lishuitransit.request;

public abstract class LSCXRequestCallBack<T> {
	
	public abstract void onSuccess(T t);
	
	public abstract void onFailure(int errcode, String msg);

}
