/*
 * Sends POST requests with one of two body forms and returns the reply stream. The url-encoded
 * overloads build a query string from name/value pairs and send it through the string overload.
 * The multipart overload writes the field parts, then one file part, then the closing boundary.
 * All three get a configured connection from open and must write the whole body before
 * getInputStream, because that call completes the request.
 */
package com.evnolin.android;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Posts forms over http or https and hands back the reply's stream; the caller closes it. A reply
 * with an error status throws IOException.
 */
public class ClientHttpRequest {

	/**
	 * Multipart framing needs CR LF line ends between the boundary, the headers and the content.
	 */
	private static final String CRLF = "\r\n";

	/**
	 * Posts a body that is already url-encoded as application/x-www-form-urlencoded.
	 */
	public static InputStream post(URL url, String body) throws IOException {
		HttpURLConnection connection = open(url, "application/x-www-form-urlencoded");
		// open has already set the content type and method; getOutputStream connects, and headers
		// can't be changed after that.
		OutputStream out = connection.getOutputStream();
		out.write(body.getBytes("UTF-8"));
		out.close();
		return connection.getInputStream();
	}

	/**
	 * Posts the pairs name, value, name, value... as a url-encoded form.
	 */
	public static InputStream post(URL url, Object[] nameValuePairs) throws IOException {
		StringBuilder body = new StringBuilder();
		// Stepping by two while i + 1 < length drops an odd last element. {"a", "b c", "d", 1}
		// becomes a=b+c&d=1, with the space encoded as '+'.
		for (int i = 0; i + 1 < nameValuePairs.length; i += 2) {
			if (body.length() > 0) body.append('&');
			body.append(URLEncoder.encode(String.valueOf(nameValuePairs[i]), "UTF-8"));
			body.append('=');
			body.append(URLEncoder.encode(String.valueOf(nameValuePairs[i + 1]), "UTF-8"));
		}
		return post(url, body.toString());
	}

	/**
	 * Posts multipart/form-data: the pairs as fields and the file's bytes in the part named "data".
	 * The file is read to its end and closed.
	 */
	public static InputStream post(URL url, Object[] nameValuePairs, FileInputStream file) throws IOException {
		// The boundary is ten dashes followed by the current time in milliseconds as hex.
		String boundary = "----------" + Long.toHexString(System.currentTimeMillis());
		HttpURLConnection connection = open(url, "multipart/form-data; boundary=" + boundary);
		OutputStream out = connection.getOutputStream();
		for (int i = 0; i + 1 < nameValuePairs.length; i += 2) {
			write(out, "--" + boundary + CRLF
					+ "Content-Disposition: form-data; name=\"" + nameValuePairs[i] + "\"" + CRLF + CRLF
					+ nameValuePairs[i + 1] + CRLF);
		}
		write(out, "--" + boundary + CRLF
				+ "Content-Disposition: form-data; name=\"data\"; filename=\"data\"" + CRLF
				+ "Content-Type: application/octet-stream" + CRLF + CRLF);
		byte[] buffer = new byte[8192];
		int read;
		try {
			while ((read = file.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} finally {
			file.close();
		}
		// The leading CR LF ends the file's bytes, and the trailing "--" marks the last part.
		write(out, CRLF + "--" + boundary + "--" + CRLF);
		out.close();
		return connection.getInputStream();
	}

	private static HttpURLConnection open(URL url, String contentType) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", contentType);
		return connection;
	}

	private static void write(OutputStream out, String text) throws IOException {
		out.write(text.getBytes("UTF-8"));
	}
}
