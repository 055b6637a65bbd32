/*
 * Sends a GET, or a PUT with a JSON body, and returns the parsed JSON reply, adding the token from
 * AppC.getToken() as the X-AppC-Token header. request throws IOException on any status other than
 * 200 and on any reply whose result is not "success". Because of that, callers treat every
 * exception as a failed call, and DataStore and ItemStore then leave their rows unsent. The
 * connection is disconnected in finally, whether the call succeeds or fails.
 */
package net.dravivan.sdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Calls the vendor's server. Every request carries the stored token; a failed request, or an
 * answer whose result is not "success", throws.
 */
final class Http {

	/**
	 * Ten seconds, applied separately to connecting and to reading.
	 */
	private static final int TIMEOUT = 10 * 1000;

	static JSONObject get(String url) throws Exception {
		return request("GET", url, null);
	}

	static JSONObject put(String url, JSONObject body) throws Exception {
		return request("PUT", url, body);
	}

	private static JSONObject request(String method, String url, JSONObject body) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestMethod(method);
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestProperty("X-AppC-Token", AppC.getToken());
			// Only put passes a body; a GET neither enables output nor sets a content type.
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				OutputStream out = conn.getOutputStream();
				out.write(body.toString().getBytes("UTF-8"));
				out.close();
			}
			int code = conn.getResponseCode();
			// Any other code, even another 2xx, throws before the body is read.
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException(method + " " + url + ": HTTP " + code);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream res = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) != -1;) {
				res.write(buf, 0, n);
			}
			in.close();
			JSONObject json = new JSONObject(res.toString("UTF-8"));
			// optString yields "" for a missing result, so a reply without one also throws.
			if (!"success".equals(json.optString("result"))) {
				throw new IOException(method + " " + url + ": " + json);
			}
			return json;
		} finally {
			conn.disconnect();
		}
	}
}
