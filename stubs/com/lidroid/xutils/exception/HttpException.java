// Stand-in for xUtils 2 (HttpException): failed HTTP request (error status or I/O failure).
package com.lidroid.xutils.exception;

public class HttpException extends Exception {

	public HttpException(String message, Throwable cause) {
		super(message, cause);
	}
}
