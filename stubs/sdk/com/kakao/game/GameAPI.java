/*
 * Stand-in for the Kakao game SDK's API (com.kakao.game.GameAPI). Every answer comes from the
 * open session's account (Session.signIn) and a test's own setFriends / setChatRooms /
 * acceptNextDialog / failNextLogout; with the session closed each call reports it. Messages that would reach
 * KakaoTalk are recorded in `sent` ("game|invite|image|chat <receiver> <template> <args>").
 * Answers reach the callback on the main thread.
 */
package com.kakao.game;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.kakao.auth.ApiResponseCallback;
import com.kakao.auth.Session;
import com.kakao.friends.response.FriendsResponse;
import com.kakao.friends.response.model.FriendInfo;
import com.kakao.kakaotalk.callback.TalkResponseCallback;
import com.kakao.kakaotalk.response.ChatListResponse;
import com.kakao.kakaotalk.response.KakaoTalkProfile;
import com.kakao.kakaotalk.response.model.ChatInfo;
import com.kakao.network.ErrorResult;
import com.kakao.network.callback.ResponseCallback;
import com.kakao.usermgmt.callback.LogoutResponseCallback;
import com.kakao.usermgmt.response.model.UserProfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unlike the Kakao SDK, whose calls go to Kakao's servers, no request leaves the device here. Each
 * SDK call posts a Runnable to the main looper, and that Runnable reads Session.account() and the
 * static lists filled by the test calls before it answers the callback. The dialog and logout
 * settings each apply once: the next showMessageBlockDialog or requestLogout reads them and clears
 * them. Friend and room lists are paged by copying a clamped sublist, so an offset past the end
 * gives an empty page.
 */
public class GameAPI {
	public static final List<String> sent = Collections.synchronizedList(new ArrayList<String>());
	private static List<FriendInfo> registered = new ArrayList<FriendInfo>(), invitable = new ArrayList<FriendInfo>();
	private static List<ChatInfo> rooms = new ArrayList<ChatInfo>();
	private static boolean acceptDialog;
	private static ErrorResult logoutError;

	/** Test call: the signed-in user's friends who use the game and those who could be invited (JSON arrays). */
	public static void setFriends(String registeredJson, String invitableJson) throws JSONException {
		registered = new ArrayList<FriendInfo>();
		invitable = new ArrayList<FriendInfo>();
		JSONArray r = new JSONArray(registeredJson), i = new JSONArray(invitableJson);
		for (int n = 0; n < r.length(); n++)
			registered.add(new FriendInfo(r.getJSONObject(n), true));
		for (int n = 0; n < i.length(); n++)
			invitable.add(new FriendInfo(i.getJSONObject(n), false));
	}

	/** Test call: the signed-in user's KakaoTalk group chat rooms (JSON array). */
	public static void setChatRooms(String roomsJson) throws JSONException {
		rooms = new ArrayList<ChatInfo>();
		JSONArray r = new JSONArray(roomsJson);
		for (int n = 0; n < r.length(); n++)
			rooms.add(new ChatInfo(r.getJSONObject(n)));
	}

	/** Test call: the user confirms the next message-block dialog; otherwise it is canceled. */
	public static void acceptNextDialog() {
		acceptDialog = true;
	}

	/** Test call: the server answers the next logout with this error. */
	public static void failNextLogout(int code, String message) {
		logoutError = new ErrorResult(code, message);
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	private static ErrorResult closed() {
		return new ErrorResult(-401, "session is closed");
	}

	private static <T> List<T> page(List<T> list, int offset, int limit) {
		int from = Math.min(offset, list.size());
		return new ArrayList<T>(list.subList(from, Math.min(list.size(), from + limit)));
	}

	/** The open session's account when it may use KakaoTalk; otherwise tells the callback why not and returns null. */
	private static JSONObject talkUser(TalkResponseCallback<?> cb) {
		JSONObject account = Session.account();
		if (account == null)
			cb.onSessionClosed(closed());
		else if (!Session.signedUp)
			cb.onNotSignedUp();
		else if (!account.optBoolean("talk_user", true))
			cb.onNotKakaoTalkUser();
		else
			return account;
		return null;
	}

	public static void requestShowAgreementView(Activity activity, final ResponseCallback<Map<String, String>> cb) {
		post(new Runnable() {
			public void run() {
				JSONObject account = Session.account();
				if (account == null)
					cb.onFailure(closed());
				else
					cb.onSuccess(account.has("agreement") ? UserProfile.toMap(account.optJSONObject("agreement")) : null);
			}
		});
	}

	public static void requestSignUp(final ApiResponseCallback<Long> cb, Map<String, String> properties) {
		post(new Runnable() {
			public void run() {
				JSONObject account = Session.account();
				if (account == null) {
					cb.onSessionClosed(closed());
				} else {
					Session.signedUp = true;
					cb.onSuccess(account.optLong("id"));
				}
			}
		});
	}

	public static void requestTalkProfile(final TalkResponseCallback<KakaoTalkProfile> cb) {
		post(new Runnable() {
			public void run() {
				JSONObject account = talkUser(cb);
				if (account != null)
					cb.onSuccess(new KakaoTalkProfile(account));
			}
		});
	}

	public static void requestLogout(final LogoutResponseCallback cb) {
		post(new Runnable() {
			public void run() {
				ErrorResult error = logoutError;
				logoutError = null;
				if (error != null) {
					cb.onFailure(error);
				} else {
					Session.getCurrentSession().close();
					cb.onCompleteLogout();
				}
			}
		});
	}

	private static void friends(final ResponseCallback<FriendsResponse> cb, final List<FriendInfo> list, final int offset, final int limit) {
		post(new Runnable() {
			public void run() {
				if (Session.account() == null)
					cb.onFailure(closed());
				else
					cb.onSuccess(new FriendsResponse(page(list, offset, limit)));
			}
		});
	}

	public static void requestRegisteredFriends(ResponseCallback<FriendsResponse> cb, RegisteredFriendContext ctx) {
		friends(cb, registered, ctx.offset, ctx.limit);
	}

	public static void requestInvitableFriends(ResponseCallback<FriendsResponse> cb, InvitableFriendContext ctx) {
		friends(cb, invitable, ctx.offset, ctx.limit);
	}

	public static void requestMultiChatList(final TalkResponseCallback<ChatListResponse> cb, final GameMultichatContext ctx) {
		post(new Runnable() {
			public void run() {
				if (talkUser(cb) != null)
					cb.onSuccess(new ChatListResponse(page(rooms, ctx.offset, ctx.limit)));
			}
		});
	}

	/** Delivers a message unless the sender may not use KakaoTalk or the receiver blocks messages. */
	private static void send(final TalkResponseCallback<Boolean> cb, final FriendInfo friend, final String what) {
		post(new Runnable() {
			public void run() {
				if (talkUser(cb) == null)
					return;
				if (friend != null && !friend.isAllowedMsg()) {
					cb.onFailure(new ErrorResult(-530, "receiver blocked messages"));
				} else {
					sent.add(what);
					cb.onSuccess(true);
				}
			}
		});
	}

	public static void requestSendGameMessage(TalkResponseCallback<Boolean> cb, FriendInfo friend, String templateId, Map<String, String> args) {
		send(cb, friend, "game " + friend.getUUID() + " " + templateId + " " + new TreeMap<String, String>(args));
	}

	public static void requestSendInviteMessage(TalkResponseCallback<Boolean> cb, FriendInfo friend, String templateId, Map<String, String> args) {
		send(cb, friend, "invite " + friend.getUUID() + " " + templateId + " " + new TreeMap<String, String>(args));
	}

	public static void requestSendImageMessage(TalkResponseCallback<Boolean> cb, FriendInfo friend, String templateId, Map<String, String> args, Bitmap image) {
		send(cb, friend, "image " + friend.getUUID() + " " + templateId + " " + new TreeMap<String, String>(args) + " " + image.getWidth() + "x" + image.getHeight());
	}

	public static void requestSendMultiChatMessage(TalkResponseCallback<Boolean> cb, ChatInfo chat, String templateId, Map<String, String> args) {
		send(cb, null, "chat " + chat.getChatId() + " " + templateId + " " + new TreeMap<String, String>(args));
	}

	public static void showMessageBlockDialog(Activity activity, final ResponseCallback<Boolean> cb) {
		post(new Runnable() {
			public void run() {
				boolean accept = acceptDialog;
				acceptDialog = false;
				if (Session.account() == null)
					cb.onFailure(closed());
				else if (accept)
					cb.onSuccess(true);
				else
					cb.onFailure(new ErrorResult(-777, "user canceled the dialog"));
			}
		});
	}
}
