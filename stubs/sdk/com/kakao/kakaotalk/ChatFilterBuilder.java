/* Stand-in for the Kakao SDK's chat filter (com.kakao.kakaotalk.ChatFilterBuilder); an empty filter keeps every room. */
package com.kakao.kakaotalk;

public class ChatFilterBuilder {
}
