// Stand-in for xUtils 2 (HttpUtils): HTTP requests over HttpURLConnection, async (callback on the main thread) or blocking.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.ResponseStream;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {

	private final int timeout;

	public HttpUtils() {
		this(15000);
	}

	public HttpUtils(int connTimeout) {
		timeout = connTimeout;
	}

	public <T> void send(HttpRequest.HttpMethod method, String url, RequestCallBack<T> callBack) {
		send(method, url, null, callBack);
	}

	@SuppressWarnings("unchecked")
	public <T> void send(final HttpRequest.HttpMethod method, final String url, final RequestParams params,
			final RequestCallBack<T> callBack) {
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(() -> {
			Runnable done;
			try {
				final ResponseInfo<T> info = new ResponseInfo<T>((T) sendSync(method, url, params).readString());
				done = () -> callBack.onSuccess(info);
			} catch (IOException e) {
				final HttpException error = new HttpException(e.toString(), e);
				done = () -> callBack.onFailure(error, error.getMessage());
			} catch (HttpException e) {
				done = () -> callBack.onFailure(e, e.getMessage());
			}
			if (callBack != null)
				main.post(done);
		}).start();
	}

	/** Blocks until the response headers arrive; an error status or I/O failure becomes an HttpException. */
	public ResponseStream sendSync(HttpRequest.HttpMethod method, String url, RequestParams params) throws HttpException {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setRequestMethod(method.name());
			(params != null ? params : new RequestParams()).writeTo(conn);
			int code = conn.getResponseCode();
			if (code >= 300) {
				String message = code + " " + conn.getResponseMessage();
				conn.disconnect();
				throw new HttpException(message, null);
			}
			return new ResponseStream(conn);
		} catch (IOException e) {
			throw new HttpException(e.toString(), e);
		}
	}
}
