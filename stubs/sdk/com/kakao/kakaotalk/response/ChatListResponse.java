/* Stand-in for the Kakao SDK's chat room list answer (com.kakao.kakaotalk.response.ChatListResponse). */
package com.kakao.kakaotalk.response;

import com.kakao.kakaotalk.response.model.ChatInfo;

import java.util.List;

public class ChatListResponse {
	private final List<ChatInfo> list;

	public ChatListResponse(List<ChatInfo> list) {
		this.list = list;
	}

	public List<ChatInfo> getChatInfoList() {
		return list;
	}
}
