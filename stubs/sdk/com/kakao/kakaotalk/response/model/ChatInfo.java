/* Stand-in for the Kakao SDK's chat room (com.kakao.kakaotalk.response.model.ChatInfo), read from a test's room JSON: chat_id, title, image_url, member_count. */
package com.kakao.kakaotalk.response.model;

import org.json.JSONObject;

public class ChatInfo {
	private final JSONObject o;

	public ChatInfo(JSONObject o) {
		this.o = o;
	}

	public long getChatId() {
		return o.optLong("chat_id");
	}

	public String getTitle() {
		return o.optString("title", null);
	}

	public String getImageUrl() {
		return o.optString("image_url", null);
	}

	public int getMemberCount() {
		return o.optInt("member_count");
	}
}
