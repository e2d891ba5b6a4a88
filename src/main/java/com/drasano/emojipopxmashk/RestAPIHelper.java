/*
 * Reports app events to the analytics endpoint in Config as fire-and-forget HTTP GET requests.
 * Every method builds one query string carrying the API version, app id, platform "android", the
 * event name, a Unix timestamp and the gudid, plus event-specific values inserted as given. The
 * methods share no state: each creates its own AsyncHttpClient, so calls return at once and the
 * request completes in the background.
 */
package com.drasano.emojipopxmashk;

import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

public class RestAPIHelper {
	
	public static void access(String gudid, String fbId) {
		// Whole seconds since the Unix epoch, sent as ts.
		long unixTime = System.currentTimeMillis() / 1000L;
		// The %d placeholder needs an integral version value; every %s placeholder takes its
		// argument's string form.
		String url = String.format("%s?v=%d&appid=%s&t=android&event=access&ts=%s&gudid=%s", Config.SWAVES_REST_API_URL, Config.SWAVES_REST_API_VERSION, Config.SWAVES_APPID, unixTime, gudid);
		// fbuid is added only for a non-null fbId; every method here follows this rule except
		// fbConnect.
		if (fbId != null) url += String.format("&fbuid=%s", fbId);
		AsyncHttpClient client = new AsyncHttpClient();
		// The empty onSuccess discards the reply; no failure callback is overridden.
		client.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {

			}
		});
	}
	
	public static void completedQuestion(String gudid, int qnum, String fbId) {
		long unixTime = System.currentTimeMillis() / 1000L;
		// %% yields a literal %, so the query carries event=Completed%20Question, an encoded
		// space.
		String url = String.format("%s?v=%d&appid=%s&t=android&event=Completed%%20Question&question=%d&ts=%s&gudid=%s", Config.SWAVES_REST_API_URL, Config.SWAVES_REST_API_VERSION, Config.SWAVES_APPID, qnum, unixTime, gudid);
		if (fbId != null) url += String.format("&fbuid=%s", fbId);
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {

			}
		});
	}
	
	public static void consume(String gudid, int qnum, String item, String fbId) {
		long unixTime = System.currentTimeMillis() / 1000L;
		String url = String.format("%s?v=%d&appid=%s&t=android&event=Consume&item=%s&question=%d&ts=%s&gudid=%s", Config.SWAVES_REST_API_URL, Config.SWAVES_REST_API_VERSION, Config.SWAVES_APPID, item, qnum, unixTime, gudid);
		if (fbId != null) url += String.format("&fbuid=%s", fbId);
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {

			}
		});
	}
	
	public static void fbConnect(String gudid, String fbId) {
		long unixTime = System.currentTimeMillis() / 1000L;
		// Here the id always goes in, as Fbid; String.format writes a null fbId as the text null.
		String url = String.format("%s?v=%d&appid=%s&t=android&event=FB%%20Connected&Fbid=%s&ts=%s&gudid=%s", Config.SWAVES_REST_API_URL, Config.SWAVES_REST_API_VERSION, Config.SWAVES_APPID, fbId, unixTime, gudid);
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {

			}
		});
	}
	
	public static void fbButtonClick(String gudid, String position, String fbId) {
		long unixTime = System.currentTimeMillis() / 1000L;
		String url = String.format("%s?v=%d&appid=%s&t=android&event=FbButtonClick&position=%s&ts=%s&gudid=%s", Config.SWAVES_REST_API_URL, Config.SWAVES_REST_API_VERSION, Config.SWAVES_APPID, position, unixTime, gudid);
		if (fbId != null) url += String.format("&fbuid=%s", fbId);
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {

			}
		});
	}
	
	public static void purchase(String gudid, String sku, String val, String currency, String fbId) {
		long unixTime = System.currentTimeMillis() / 1000L;
		// The sku is sent as item, while val and currency are passed through as strings exactly as
		// the caller formatted them.
		String url = String.format("%s?v=%d&appid=%s&t=android&event=purchase&item=%s&val=%s&currency=%s&ts=%s&gudid=%s", Config.SWAVES_REST_API_URL, Config.SWAVES_REST_API_VERSION, Config.SWAVES_APPID, sku, val, currency, unixTime, gudid);
		if (fbId != null) url += String.format("&fbuid=%s", fbId);
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				
			}
		});
	}
	
	public static void visitShop(String gudid, String fbId) {
		long unixTime = System.currentTimeMillis() / 1000L;
		String url = String.format("%s?v=%d&appid=%s&t=android&event=Visited%%20Purchase&ts=%s&gudid=%s", Config.SWAVES_REST_API_URL, Config.SWAVES_REST_API_VERSION, Config.SWAVES_APPID, unixTime, gudid);
		if (fbId != null) url += String.format("&fbuid=%s", fbId);
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				
			}
		});
	}
	
	public static void tutorialComplete(String gudid, String fbId) {
		long unixTime = System.currentTimeMillis() / 1000L;
		String url = String.format("%s?v=%d&appid=%s&t=android&event=tutorial&tc=c&ts=%s&gudid=%s", Config.SWAVES_REST_API_URL, Config.SWAVES_REST_API_VERSION, Config.SWAVES_APPID, unixTime, gudid);
		if (fbId != null) url += String.format("&fbuid=%s", fbId);
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				// The only event whose server reply is used, logged at info level under the tag
				// tutorialComplete.
				Log.i("tutorialComplete", "response: " + response);
			}
		});
	}
}
