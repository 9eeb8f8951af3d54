/*
 * Performs an HTTP GET with a fixed number of attempts and waits between failures. It returns the
 * body as text, an empty string when the body is not wanted or was saved to a file, or null when
 * every attempt fails. A new client is built per call, with timeouts from Utils, and is shut down
 * afterwards.
 */
package com.mirerio.sdk.http;

import com.mirerio.sdk.utils.Logger;
import com.mirerio.sdk.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

@SuppressWarnings("deprecation")
public class GHHttpClient {
	
	public File file;  
	
	public static String httpGet(String url, boolean needResponse, int retryTimes, int retrySleepTime) {
		Logger.i("httpGet: retryTimes: "+retryTimes+" retrySleepTime : "+ retrySleepTime);
		return _get(url, needResponse, retryTimes, retrySleepTime, null);
	}

	static String _get(String url, boolean needResponse, int retryTimes,
			int retrySleepTime, File responseSaveFile) {
		BasicHttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, Utils.REQUEST_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, Utils.SO_TIMEOUT);
		HttpClient httpClient = new DefaultHttpClient(params);
		HttpGet httpGet = new HttpGet(url);
		InputStream inputStream = null;
		StringBuilder sb = new StringBuilder();
		boolean succeeded = false;
		// A retryTimes of zero or less makes no attempt and returns null. Example: 3 tries with a
		// 500 ms sleep time means at most two 500 ms waits.
		for (int i = 1; i <= retryTimes; i++) {
			Logger.v("connecting :(" + retryTimes + ")" + url);
			try {
				// Success only means execute returned without throwing; the status code is not
				// checked. Without needResponse the body is never read.
				if (needResponse) {
					HttpResponse httpResponse = httpClient.execute(httpGet);
					HttpEntity entity = httpResponse.getEntity();
					inputStream = entity.getContent();
					if (responseSaveFile != null) {
						// save response to file.
						FileOutputStream fos = new FileOutputStream(responseSaveFile);
						try {
							byte[] buf = new byte[1024];
							int ch = -1;
							while ((ch = inputStream.read(buf)) != -1) {
								fos.write(buf, 0, ch);
							}
						} finally {
							fos.close();
						}
						succeeded = true;
						// file saved, stop retrying
						break;
					}

					BufferedReader reader = new BufferedReader(
							new InputStreamReader(inputStream), 8192);
					String line = null;
					// A failed attempt's partial body is dropped.
					sb.setLength(0);
					while ((line = reader.readLine()) != null) {
						// Each line gets "\n" appended, so line endings become "\n" and a body
						// without a final newline gains one.
						sb.append(line + "\n");
					}
					succeeded = true;
					break;
				}else {
					httpClient.execute(httpGet);
					succeeded = true;
					break;	
				}
			} catch (ClientProtocolException e) {
				Logger.e("ClientProtocolExceptoin:" + e.getMessage());
			} catch (Exception e) {
				Logger.e("IOExceptoin:" + e.getMessage());
			} finally {
				// Sleeps only between failed attempts, never after the last one. The stream is
				// closed after every attempt.
				if (i < retryTimes && !succeeded) {
					try {
						Thread.sleep(retrySleepTime);
					} catch (InterruptedException e) {
					}
				}
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e2) {

					}
				}
			}
		}
		// Releases the client's connections; the client is not reused after this.
		httpClient.getConnectionManager().shutdown();
		if (!succeeded) {
			return null;
		}
		return sb.toString();
	}
}
