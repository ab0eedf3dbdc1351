/*
 * Sends blocking HTTP requests through the Apache HttpClient and returns the response body as a
 * string, with POST (JSON array or object body), GET and PUT variants. Each call builds a fresh
 * client with 10-second connect and read timeouts and applies headers from a flat list of
 * alternating names and values. Every exception becomes an empty string, so callers cannot tell a
 * failed request from an empty reply.
 */
package com.galdador.acermarathon.tool;

import android.util.Log;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class WebUtility {
	private static final String DEBUGTAG = "WebUtility";
	/**
	 * Posts the array's JSON text; a null array is sent as "[]".
	 */
	public static String getDataFromGatewayPost(String url,
			JSONArray parameters, List<String> header) {
		Log.d(DEBUGTAG, "url=" + url);
		// Milliseconds, applied as both the connection timeout and the socket read timeout.
		int timeoutConnection = 10000;
		BasicHttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParams, timeoutConnection); 
		String buffer = "";
		HttpClient mHttpClient = new DefaultHttpClient(httpParams);
		int i = 0;
		try {
			HttpPost mHttpPost = new HttpPost(url);
			mHttpPost.addHeader("Content-Type", "application/json");
			// The header list is read in pairs, name at i and value at i + 1, so
			// ["Accept","x","Token","y"] sets two headers; an odd-length list makes get(i + 1)
			// throw, which the catch turns into an empty result.
			for (i = 0; i < header.size(); i = i + 2) {
				Log.d(DEBUGTAG, "header key=" + header.get(i));
				// setHeader replaces a header of the same name, so a Content-Type pair in the list
				// overrides the JSON default added above.
				mHttpPost.setHeader(header.get(i), header.get(i + 1));
			}
			if (parameters == null) {
				parameters = new JSONArray();
			}
			Log.d(DEBUGTAG, "parameters=" + parameters.toString());
			// No charset is given here, unlike the JSONObject overload, so the library's default
			// encoding applies to the body.
			mHttpPost.setEntity(new StringEntity(parameters.toString()));

			HttpResponse httpResponse = mHttpClient.execute(mHttpPost);
			// The body is returned whatever the HTTP status, so an error reply still comes back as
			// a non-empty string.
			buffer = EntityUtils.toString(httpResponse.getEntity());

		} catch (Exception e) {
			// A null header list also ends here, as does any network or timeout failure.
			buffer = "";
			e.printStackTrace();
		}
		return buffer;
	}
	
	
	/**
	 * Same flow as the array overload, but a null object is sent as "{}" and the body is encoded
	 * as UTF-8.
	 */
	public static String getDataFromGatewayPost(String url,
			JSONObject parameters, List<String> header) {
		Log.d(DEBUGTAG, "url=" + url);
		int timeoutConnection = 10000;
		BasicHttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParams, timeoutConnection); 
		String buffer = "";
		HttpClient mHttpClient = new DefaultHttpClient(httpParams);
		int i = 0;
		try {
			HttpPost mHttpPost = new HttpPost(url);
			mHttpPost.addHeader("Content-Type", "application/json");
			for (i = 0; i < header.size(); i = i + 2) {
				Log.d(DEBUGTAG, "header key=" + header.get(i));
				mHttpPost.setHeader(header.get(i), header.get(i + 1));
			}
			if (parameters == null) {
				parameters = new JSONObject();
			}
			Log.d(DEBUGTAG, "parameter=" + parameters.toString());
			mHttpPost.setEntity(new StringEntity(parameters.toString(), "UTF-8"));

			HttpResponse httpResponse = mHttpClient.execute(mHttpPost);
			buffer = EntityUtils.toString(httpResponse.getEntity());

		} catch (Exception e) {
			buffer = "";
			e.printStackTrace();
		}
		return buffer;
	}
	
	

	/**
	 * Sets no body and no Content-Type; the response is logged in full before it is returned.
	 */
	public static String getDataFromGatewayGet(String url, List<String> header) {
		String buffer = "";
		int timeoutConnection = 10000;
		BasicHttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection); 
		HttpConnectionParams.setSoTimeout(httpParams, timeoutConnection); 
		HttpClient mHttpClient = new DefaultHttpClient(httpParams);
		int i;
		try {
			HttpGet mHttpGet = new HttpGet(url);
			for (i = 0; i < header.size(); i = i + 2) {
				Log.d(DEBUGTAG, "header key=" + header.get(i));
				mHttpGet.setHeader(header.get(i), header.get(i + 1));
			}
			HttpResponse httpResponse = mHttpClient.execute(mHttpGet);
			buffer = EntityUtils.toString(httpResponse.getEntity());
		} catch (Exception e) {
			buffer = "";
			e.printStackTrace();
		}

		Log.d(DEBUGTAG, "buffer=" + buffer);
		return buffer;
	}

	/**
	 * PUT counterpart of the object POST, sending the JSON text without an explicit charset and
	 * logging the response.
	 */
	public static String getDataFromGatewayPut(String url, JSONObject parameters, List<String> header) {
		String buffer = "";
		int timeoutConnection = 10000;
		BasicHttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection); 
		HttpConnectionParams.setSoTimeout(httpParams, timeoutConnection); 
		HttpClient mHttpClient = new DefaultHttpClient(httpParams);
		int i;
		try {
			HttpPut mHttpPut = new HttpPut(url);
			mHttpPut.addHeader("Content-Type", "application/json");
			for (i = 0; i < header.size(); i = i + 2) {
				Loog.d(DEBUGTAG, "header key=" + header.get(i));
				mHttpPut.setHeader(header.get(i), header.get(i + 1));
			}
			if (parameters == null) {
				parameters = new JSONObject();
			}
			Loog.d(DEBUGTAG, "parameters=" + parameters.toString());
			mHttpPut.setEntity(new StringEntity(parameters.toString()));
			HttpResponse httpResponse = mHttpClient.execute(mHttpPut);
			buffer = EntityUtils.toString(httpResponse.getEntity());
		} catch (Exception e) {
			buffer = "";
			e.printStackTrace();
		}

		Loog.d(DEBUGTAG, "buffer=" + buffer);
		return buffer;
	}
}
