// Stand-in for xUtils 2 (ResponseStream): body of a successful HttpURLConnection response.
package com.lidroid.xutils.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class ResponseStream {

	private final HttpURLConnection conn;

	public ResponseStream(HttpURLConnection conn) {
		this.conn = conn;
	}

	/** The whole body, decoded with the charset of the Content-Type (UTF-8 if none). */
	public String readString() throws IOException {
		String charset = "UTF-8";
		String type = conn.getContentType();
		if (type != null)
			for (String part : type.split(";")) {
				part = part.trim();
				if (part.regionMatches(true, 0, "charset=", 0, 8))
					charset = part.substring(8).replace("\"", "").trim();
			}
		try (InputStream in = conn.getInputStream()) {
			return new String(in.readAllBytes(), charset);
		}
	}
}
