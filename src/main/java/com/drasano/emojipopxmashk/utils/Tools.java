package com.drasano.emojipopxmashk.utils;

import com.drasano.emojipopxmashk.Config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;

public class Tools {

	private static final int TIMEOUT_MS = 3000;

	/**
	 * Reads the stream to its end as UTF-8 text. The stream is left open.
	 */
	public static String convertStreamToString(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = is.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toString("UTF-8");
	}

	/**
	 * Whether the game server named by Config.ENDPOINT accepts a connection within the timeout.
	 * Blocks, so it is called off the main thread.
	 */
	public static boolean connectedToNetwork() {
		String[] hostPort = Config.ENDPOINT.split(":");
		int port = hostPort.length > 1 ? Integer.parseInt(hostPort[1]) : 80;
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(hostPort[0], port), TIMEOUT_MS);
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * A short link for url from the server's shortening endpoint, or url itself when that fails.
	 * Blocks, so it is called off the main thread.
	 */
	public static String shortenURL(String url) {
		try {
			URL request = new URL(String.format("%s://%s/%s?url=%s", Config.PROTOCOL,
					Config.ENDPOINT, Config.SHORTEN_URL_EP, URLEncoder.encode(url, "UTF-8")));
			HttpURLConnection conn = (HttpURLConnection) request.openConnection();
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			try {
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return url;
				}
				InputStream is = conn.getInputStream();
				String shortUrl = convertStreamToString(is).trim();
				is.close();
				return shortUrl.length() > 0 ? shortUrl : url;
			} finally {
				conn.disconnect();
			}
		} catch (IOException e) {
			return url;
		}
	}
}
