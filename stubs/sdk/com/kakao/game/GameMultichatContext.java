/* Stand-in for the Kakao game SDK's chat room paging context (com.kakao.game.GameMultichatContext). */
package com.kakao.game;

import com.kakao.kakaotalk.ChatFilterBuilder;

public class GameMultichatContext {
	final int offset, limit;

	private GameMultichatContext(int offset, int limit) {
		this.offset = offset;
		this.limit = limit;
	}

	/**
	 * The filter is ignored here, so every room is paged; the SDK narrows the room list by it.
	 */
	public static GameMultichatContext createContext(ChatFilterBuilder filter, int offset, int limit) {
		return new GameMultichatContext(offset, limit);
	}
}
