/*
 * Stand-in for the Kakao v1 SDK's Kakao client. Signed out by default: login ends canceled unless
 * a test's own signIn(...) named the Kakao account; the only friends are those a test's addFriend
 * gives. Login issues tokens built from that account and hands them to the token listener; they
 * stay valid until logout/unregister. Calls that need a session check the tokens this client holds
 * (the stored ones given to setTokens, or login's). Answers go to the handler on the main thread.
 */
package com.kakao.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Kakao {
	public enum LogLevel { Warn }

	public interface KakaoTokenListener {
		void onSetTokens(String accessToken, String refreshToken);
	}

	private static Long _userId;
	private static final List<JSONObject> _friends = new ArrayList<JSONObject>();
	/** The server's valid sessions: "accessToken refreshToken" to user id. */
	private static final Map<String, Long> _sessions = new HashMap<String, Long>();
	private static final Map<Long, String> _nicknames = new HashMap<Long, String>();
	private static int _issued = 0;

	private LogLevel _logLevel;
	private KakaoTokenListener _listener;
	private String _accessToken, _refreshToken;

	/** The Kakao account that the login screen signs in from now on (its friends: none yet). */
	public static synchronized void signIn(long userId, String nickname) {
		_userId = userId;
		_nicknames.put(userId, nickname);
		_friends.clear();
	}

	/** No account on the device, no friends, and every issued token invalid. */
	public static synchronized void signOut() {
		_userId = null;
		_friends.clear();
		_sessions.clear();
	}

	public static synchronized void addFriend(long userId, String nickname) {
		_friends.add(json("user_id", userId, "nickname", nickname));
	}

	/**
	 * All arguments are ignored, so login never checks the client id, secret or redirect URI,
	 * which the SDK sends with its requests.
	 */
	public Kakao(Context context, String clientId, String clientSecret, String redirectUri) {
	}

	public void setLogLevel(LogLevel level) {
		// Only stored; this stub logs nothing, whereas the SDK's log level controls its logging.
		_logLevel = level;
	}

	public void setTokenListener(KakaoTokenListener listener) {
		_listener = listener;
	}

	public void setTokens(String accessToken, String refreshToken) {
		_accessToken = accessToken;
		_refreshToken = refreshToken;
	}

	public boolean hasTokens() {
		return _accessToken != null && !_accessToken.isEmpty() && _refreshToken != null && !_refreshToken.isEmpty();
	}

	public void login(Activity activity, KakaoResponseHandler handler) {
		String at, rt;
		synchronized (Kakao.class) {
			if (_userId == null) {
				handler.answer(0, -1, json("status", -1, "message", "login canceled"));
				return;
			}
			_issued++;
			at = "kakao-at-" + _userId + "-" + _issued;
			rt = "kakao-rt-" + _userId + "-" + _issued;
			_sessions.put(at + " " + rt, _userId);
		}
		changeTokens(at, rt);
		handler.answer(200, 0, json("access_token", at, "refresh_token", rt));
	}

	/** Renews a session from the tokens held; without them the user has to log in. */
	public void authorize(KakaoResponseHandler handler) {
		if (handler != null && hasTokens())
			localUser(handler);
	}

	/** Login answers at once, without a screen of its own, so no activity result is the SDK's. */
	public void onActivityResult(int requestCode, int resultCode, Intent data, Activity activity, KakaoResponseHandler handler) {
	}

	public void localUser(KakaoResponseHandler handler) {
		Long id = session(handler);
		if (id != null)
			handler.answer(200, 0, user(id));
	}

	public void logout(KakaoResponseHandler handler) {
		Long id = session(handler);
		if (id != null) {
			synchronized (Kakao.class) {
				_sessions.remove(_accessToken + " " + _refreshToken);
			}
			changeTokens(null, null);
			handler.answer(200, 0, json("user_id", id));
		}
	}

	/** Unlinks the user from the app: every session of the user ends. */
	public void unregister(KakaoResponseHandler handler) {
		Long id = session(handler);
		if (id != null) {
			synchronized (Kakao.class) {
				_sessions.values().removeIf(id::equals);
			}
			changeTokens(null, null);
			handler.answer(200, 0, json("user_id", id));
		}
	}

	public void friends(KakaoResponseHandler handler) {
		if (session(handler) != null) {
			synchronized (Kakao.class) {
				handler.answer(200, 0, json("app_friends_info", new JSONArray(_friends)));
			}
		}
	}

	public void sendLinkMessage(Context context, KakaoResponseHandler handler, String receiverId, String templateId, HashMap<String, Object> metaInfo) {
		if (session(handler) == null)
			return;
		boolean friend = false;
		synchronized (Kakao.class) {
			for (JSONObject f : _friends)
				friend |= f.optString("user_id").equals(receiverId);
		}
		if (!friend) {
			handler.answer(400, -10, null);
			return;
		}
		JSONObject meta = new JSONObject();
		for (Map.Entry<String, Object> e : metaInfo.entrySet()) {
			Object v = e.getValue();
			if (v instanceof Bitmap)
				v = "image " + ((Bitmap) v).getWidth() + "x" + ((Bitmap) v).getHeight();
			put(meta, e.getKey(), v);
		}
		handler.answer(200, 0, json("receiver_id", receiverId, "template_id", templateId, "metainfo", meta));
	}

	/** Opens the game's story activity with the picture and text. */
	public void startPostStoryActivity(KakaoResponseHandler handler, Activity activity, Class<?> storyActivity, Bitmap image, String message) {
		if (session(handler) == null)
			return;
		activity.startActivity(new Intent(activity, storyActivity).putExtra("image", image).putExtra("message", message));
		handler.answer(200, 0, json("message", message));
	}

	/** The user of the held tokens; null after answering "not authorized" when they are not valid. */
	private Long session(KakaoResponseHandler handler) {
		Long id;
		synchronized (Kakao.class) {
			id = _sessions.get(_accessToken + " " + _refreshToken);
		}
		if (id == null)
			handler.answer(401, -400, null);
		return id;
	}

	private static synchronized JSONObject user(long id) {
		return json("user_id", id, "nickname", _nicknames.get(id));
	}

	private void changeTokens(String accessToken, String refreshToken) {
		setTokens(accessToken, refreshToken);
		if (_listener != null)
			_listener.onSetTokens(accessToken, refreshToken);
	}

	private static JSONObject json(Object... keysAndValues) {
		JSONObject o = new JSONObject();
		for (int i = 0; i < keysAndValues.length; i += 2)
			put(o, (String) keysAndValues[i], keysAndValues[i + 1]);
		return o;
	}

	private static void put(JSONObject o, String key, Object value) {
		try {
			o.put(key, value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
