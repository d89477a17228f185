package com.pelleren.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts the sdk's requests to the server (system property pelleren.server) and reads its JSON answers
 */
public class PellerenNetworkUtils {
	
	final static String SERVER = "pelleren.server";
	final static String DEFAULT_SERVER = "http://localhost:8080/";
	
	public static JSONObject initConfig(String params, String data) throws PellerenError {
		return post("init", params, data);
	}
	
	public static JSONObject submitLogs(String params, String data) throws PellerenError {
		return post("logs", params, data);
	}
	
	public static JSONObject submitFeedback(String params, String data) throws PellerenError {
		return post("feedback", params, data);
	}
	
	public static JSONObject config(String data) throws PellerenError {
		return post("config", null, data);
	}
	
	private static JSONObject post(String path, String params, String data) throws PellerenError {
		HttpURLConnection con = null;
		try {
			String body = "data=" + URLEncoder.encode(data, "UTF-8");
			if (params != null) {
				body = "params=" + URLEncoder.encode(params, "UTF-8") + "&" + body;
			}
			con = (HttpURLConnection) new URL(System.getProperty(SERVER, DEFAULT_SERVER) + path).openConnection();
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream os = con.getOutputStream();
			os.write(body.getBytes("UTF-8"));
			os.close();
			int status = con.getResponseCode();
			InputStream is = status >= 400 ? con.getErrorStream() : con.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while (is != null && (len = is.read(buffer)) > 0) {
				answer.write(buffer, 0, len);
			}
			JSONObject object = new JSONObject(answer.toString("UTF-8"));
			if (status >= 400) {
				JSONObject responseBody = object.optJSONObject("body");
				throw new PellerenError(responseBody != null ? responseBody.optString("message", "server error " + status) : "server error " + status);
			}
			return object;
		} catch (IOException e) {
			throw new PellerenError(path + ": " + e.getMessage());
		} catch (JSONException e) {
			throw new PellerenError(path + ": invalid answer");
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}
}
