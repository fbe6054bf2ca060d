/* Stand-in for the Kakao game SDK's paging context (com.kakao.game.RegisteredFriendContext). */
package com.kakao.game;

public class RegisteredFriendContext {
	final int offset, limit;

	private RegisteredFriendContext(int offset, int limit) {
		this.offset = offset;
		this.limit = limit;
	}

	public static RegisteredFriendContext createContext(int offset, int limit) {
		return new RegisteredFriendContext(offset, limit);
	}
}
