// Stand-in for xUtils 2 (HttpRequest): holds the request method enum.
package com.lidroid.xutils.http.client;

public class HttpRequest {

	public enum HttpMethod { POST }
}
