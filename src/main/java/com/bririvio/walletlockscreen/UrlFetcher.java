package com.bririvio.walletlockscreen;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class UrlFetcher {
	
	static InputStream responseStream = null;
	static JSONObject jsonObject = null;
	static String response = "";
	
	/**
	 * Posts an empty form to url and returns the UTF-8 body with "\n" after every line. Request and
	 * read failures are logged and rethrown with only the message, so no earlier response stands in
	 * for this one.
	 */
	public String fetchData(String url){
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		try {
			// Making HTTP request
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(url);

			HttpParams httpParameters = httpClient.getParams();
			// The 6000 ms is the socket read timeout. The connection timeout stays at the client
			// default.
			int socketTimeout = 6000;
			HttpConnectionParams.setSoTimeout(httpParameters,
					socketTimeout);
			
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse httpResponse = httpClient.execute(httpPost);
			HttpEntity httpEntity = httpResponse.getEntity();
			responseStream = httpEntity.getContent();
			
		} catch (Exception e) {
			AppUtils.log("POPO", e.getMessage() + " getDataFromUrl");
			throw new RuntimeException(e.getMessage());
		}

		try {
			// JSON bodies are UTF-8. Bytes that are not valid UTF-8 decode to replacement chars.
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					responseStream, "UTF-8"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			
			responseStream.close();
			response = sb.toString();

		} catch (Exception e) {
			AppUtils.log("POPO Buffer Error", e.toString() + " getDataFromUrl");
			throw new RuntimeException(e.getMessage());
		}

		return response;
	}

}
