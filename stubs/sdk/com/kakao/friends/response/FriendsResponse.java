/* Stand-in for the Kakao SDK's friend list answer (com.kakao.friends.response.FriendsResponse). */
package com.kakao.friends.response;

import com.kakao.friends.response.model.FriendInfo;

import java.util.List;

public class FriendsResponse {
	private final List<FriendInfo> list;

	public FriendsResponse(List<FriendInfo> list) {
		this.list = list;
	}

	public List<FriendInfo> getFriendInfoList() {
		return list;
	}
}
