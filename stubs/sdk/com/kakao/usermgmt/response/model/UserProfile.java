/* Stand-in for the Kakao SDK's game user profile (com.kakao.usermgmt.response.model.UserProfile), read from the signed-in account. */
package com.kakao.usermgmt.response.model;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class UserProfile {
	private final JSONObject a;

	public UserProfile(JSONObject account) {
		a = account;
	}

	public long getId() {
		return a.optLong("id");
	}

	public long getServiceUserId() {
		return a.optLong("service_user_id");
	}

	public String getUUID() {
		return a.optString("uuid", null);
	}

	public Map<String, String> getProperties() {
		return toMap(a.optJSONObject("properties"));
	}

	/** The object's values as strings; empty for null. */
	public static Map<String, String> toMap(JSONObject o) {
		Map<String, String> map = new HashMap<String, String>();
		for (Iterator<String> k = o == null ? null : o.keys(); k != null && k.hasNext(); ) {
			String key = k.next();
			map.put(key, o.optString(key));
		}
		return map;
	}
}
