// Stand-in for xUtils 2 (RequestParams): request body (an HttpEntity or url-encoded form fields) and its type.
package com.lidroid.xutils.http;

import org.apache.http.HttpEntity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class RequestParams {

	private HttpEntity entity;
	private String contentType;
	private final StringBuilder form = new StringBuilder();

	public void setBodyEntity(HttpEntity bodyEntity) {
		entity = bodyEntity;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public void addBodyParameter(String name, String value) {
		if (form.length() > 0)
			form.append('&');
		form.append(URLEncoder.encode(name, StandardCharsets.UTF_8)).append('=')
				.append(URLEncoder.encode(value, StandardCharsets.UTF_8));
	}

	/** Sends the body on conn (used by HttpUtils): the entity if set, else the form fields. */
	public void writeTo(HttpURLConnection conn) throws IOException {
		String type = contentType;
		byte[] body;
		if (entity != null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			entity.writeTo(out);
			body = out.toByteArray();
			if (type == null && entity.getContentType() != null)
				type = entity.getContentType().getValue();
		} else {
			body = form.toString().getBytes(StandardCharsets.UTF_8);
			if (type == null && body.length > 0)
				type = "application/x-www-form-urlencoded";
		}
		if (type != null)
			conn.setRequestProperty("Content-Type", type);
		conn.setDoOutput(true);
		conn.setFixedLengthStreamingMode(body.length);
		try (OutputStream os = conn.getOutputStream()) {
			os.write(body);
		}
	}
}
