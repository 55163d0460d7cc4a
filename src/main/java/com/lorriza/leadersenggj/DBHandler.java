/*
 * Builds one GET URL per backend query from a server base, a path and query parameters, then hands
 * it to request, which does the network work and turns every failure into an empty reply. Keys,
 * student lists and dates are URL-encoded here, while numbers and booleans go in as their Java
 * text. The calls block until a reply or a timeout arrives, so callers must run them off the main
 * thread, where Android forbids network access.
 */
package com.lorriza.leadersenggj;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Backend calls: one HTTP GET each to the server passed in. Each returns the reply body, or the
 * literal "" when the request fails or the body is empty, since callers test it with == "".
 * Title, text and push tokens arrive URL-encoded from their callers and are sent as given.
 */
public class DBHandler {
	/**
	 * The Q and plain variants send the same parameters and differ only in path, so any difference
	 * between them is up to the server.
	 */
	public static String SelectInstituteInfoByKeyQ(String server, String key, int ver) {
		return request(server, "/SelectInstituteInfoByKeyQ", "key=" + encode(key) + "&ver=" + ver);
	}

	public static String SelectInstituteInfoByKey(String server, String key, int ver) {
		return request(server, "/SelectInstituteInfoByKey", "key=" + encode(key) + "&ver=" + ver);
	}

	public static String SelectInstituteInfoByManagerKeyQ(String server, String key, int ver) {
		return request(server, "/SelectInstituteInfoByManagerKeyQ", "key=" + encode(key) + "&ver=" + ver);
	}

	public static String SelectInstituteInfoByManagerKey(String server, String key, int ver) {
		return request(server, "/SelectInstituteInfoByManagerKey", "key=" + encode(key) + "&ver=" + ver);
	}

	public static String SelectStudentInfoByKeyQ(String server, String key, int ver) {
		return request(server, "/SelectStudentInfoByKeyQ", "key=" + encode(key) + "&ver=" + ver);
	}

	public static String SelectStudentInfoByKey(String server, String key, int ver) {
		return request(server, "/SelectStudentInfoByKey", "key=" + encode(key) + "&ver=" + ver);
	}

	public static String SelectInstitutesInfoData(String server, int instituteID, boolean bNameSort,
			String accessKey, int level) {
		return request(server, "/SelectInstitutesInfoData", "institute=" + instituteID + "&namesort="
				+ bNameSort + "&key=" + encode(accessKey) + "&level=" + level);
	}

	public static String SelectDivisionInfoByInstitute(String server, int instituteID, int level) {
		return request(server, "/SelectDivisionInfoByInstitute", "institute=" + instituteID + "&level=" + level);
	}

	public static String SelectDivisionInfoByManager(String server, int managerID, int level) {
		return request(server, "/SelectDivisionInfoByManager", "manager=" + managerID + "&level=" + level);
	}

	public static String InsertPushItem(String server, String token, int studentID, int divisionID,
			int instituteID) {
		return request(server, "/InsertPushItem", "token=" + token + "&student=" + studentID
				+ "&division=" + divisionID + "&institute=" + instituteID);
	}

	public static String SwitchPushKeys(String server, String oldToken, String newToken) {
		return request(server, "/SwitchPushKeys", "old=" + oldToken + "&new=" + newToken);
	}

	public static String AddSchedule(String server, String multiStudentID, int instituteID, String title,
			String text, String startDay, String startTime, String endDay, String endTime) {
		// Student IDs joined by "_", such as 56_34, pass through encode unchanged because
		// URLEncoder keeps underscores; dates and times are encoded, so 15:30 goes out as 15%3A30.
		return request(server, "/AddSchedule", "students=" + encode(multiStudentID) + "&institute="
				+ instituteID + "&title=" + title + "&text=" + text + "&startday=" + encode(startDay)
				+ "&starttime=" + encode(startTime) + "&endday=" + encode(endDay) + "&endtime="
				+ encode(endTime));
	}

	/**
	 * URLEncoder applies form encoding: a space becomes + and & becomes %26, so "a b&c" is sent as
	 * a+b%26c. Every JVM must support UTF-8, so the fallback that returns the raw value is not
	 * reached in practice.
	 */
	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	private static String request(String server, String path, String query) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(server + path + "?" + query).openConnection();
			// Both timeouts are 10000 ms, so a silent server costs up to about 10 s to connect
			// plus 10 s per stalled read before the empty reply.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return "";
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Chunks of up to 4096 bytes are collected until read returns -1 at the end of the
			// stream. The bytes are decoded only once, at the end, so a multi-byte UTF-8 character
			// split across two chunks stays whole.
			for (int n; (n = in.read(buffer)) > 0;)
				body.write(buffer, 0, n);
			in.close();
			return body.size() == 0 ? "" : body.toString("UTF-8");
		} catch (IOException e) {
			return "";
		}
	}
}
