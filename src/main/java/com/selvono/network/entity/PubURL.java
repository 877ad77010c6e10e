/*
 * Describes one HTTP request as plain public fields (url, method, headers, body, form params),
 * which the request code reads and may rewrite before sending.
 */
package com.selvono.network.entity;

import com.selvono.msgsync.Http;

import java.util.HashMap;
import java.util.Map;

public class PubURL {

	public String url;
	public Http.HTTP_TYPE type;
	public Map<String, String> header;
	public String body;
	public Map<String, String> param;

	public PubURL() {
		header = new HashMap<String, String>();
		param = new HashMap<String, String>();
	}

	public PubURL(String url) {
		this.url = url;
		type = Http.HTTP_TYPE.get;
	}

	public PubURL(String url, Map<String, String> param) {
		this.url = url;
		type = Http.HTTP_TYPE.post;
		this.param = param;
	}

	public PubURL(String url, Http.HTTP_TYPE type, Map<String, String> header, String body, Map<String, String> param) {
		this.url = url;
		this.type = type;
		this.header = header;
		this.body = body;
		this.param = param;

		if (Http.HTTP_TYPE.get == type && param != null) {
			String query = "?";
			if (url.contains("?")) {
				query = "&";
			}
			for (String key : param.keySet()) {
				query += key + "=" + param.get(key) + "&";
			}
			this.url += query.substring(0, query.length() - 1);
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(Http.HTTP_TYPE.post == type ? "post" : "get");
		sb.append(">");
		sb.append(">");
		sb.append(">");
		sb.append("url:" + url);
		sb.append(",header:" + header);
		sb.append(",body:" + body);
		sb.append(",param:" + param);
		return sb.toString();
	}

}
