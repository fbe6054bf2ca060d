/*
 * Stand-in for the Kakao SDK's friend (com.kakao.friends.response.model.FriendInfo), read from a
 * test's friend JSON: id, service_user_id, uuid, nickname, profile_image_url, talk_os,
 * allowed_msg (true when absent); app-registered when it came in the registered list.
 */
package com.kakao.friends.response.model;

import org.json.JSONObject;

public class FriendInfo {
	private final JSONObject o;
	private final boolean registered;

	public FriendInfo(JSONObject o, boolean registered) {
		this.o = o;
		this.registered = registered;
	}

	public long getId() {
		return o.optLong("id");
	}

	public long getServiceUserId() {
		return o.optLong("service_user_id");
	}

	public String getUUID() {
		return o.optString("uuid", null);
	}

	public String getProfileNickname() {
		return o.optString("nickname", null);
	}

	public String getProfileThumbnailImage() {
		return o.optString("profile_image_url", null);
	}

	public String getTalkOs() {
		return o.optString("talk_os", null);
	}

	public boolean isAllowedMsg() {
		return o.optBoolean("allowed_msg", true);
	}

	public boolean isAppRegistered() {
		return registered;
	}
}
