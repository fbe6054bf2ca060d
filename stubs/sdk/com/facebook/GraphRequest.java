/*
 * Stand-in for the Facebook SDK's GraphRequest. The Graph API it asks knows only what a test's
 * own setFriends(...) gave: /me/friends lists them (with the fields asked for; none without the
 * user_friends permission), DELETE /me/permissions succeeds. Every request needs the current
 * access token. executeAsync answers later on the main thread.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
	public interface Callback {
		void onCompleted(GraphResponse response);
	}

	public interface GraphJSONArrayCallback {
		void onCompleted(JSONArray objects, GraphResponse response);
	}

	private static String[] friends = {};
	private final AccessToken token;
	private final String path;
	private final HttpMethod method;
	private final Callback callback;
	private Bundle parameters;

	/** Test's own call: the signed-in user's friends who use the app, as id, name, picture url (null: none) triples. */
	public static void setFriends(String... idNamePicture) {
		friends = idNamePicture.clone();
	}

	public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.token = accessToken;
		this.path = graphPath;
		this.parameters = parameters;
		this.method = httpMethod;
		this.callback = callback;
	}

	public static GraphRequest newMyFriendsRequest(AccessToken accessToken, final GraphJSONArrayCallback callback) {
		return new GraphRequest(accessToken, "/me/friends", null, HttpMethod.GET, new Callback() {
			@Override
			public void onCompleted(GraphResponse response) {
				callback.onCompleted(response.data, response);
			}
		});
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onCompleted(answer());
			}
		});
	}

	private GraphResponse answer() {
		// Any token but the current one fails here, unlike the SDK, which sends the token it was
		// given.
		if (token == null || token != AccessToken.getCurrentAccessToken())
			return new GraphResponse(null, new FacebookRequestError(190, "no valid access token"));
		if (method == HttpMethod.DELETE && "/me/permissions".equals(path))
			return new GraphResponse(new JSONArray(), null);
		if (method != HttpMethod.GET || !"/me/friends".equals(path))
			return new GraphResponse(null, new FacebookRequestError(100, "Unsupported request " + method + " " + path));
		String fields = parameters != null ? parameters.getString("fields", "id,name") : "id,name";
		List<String> asked = Arrays.asList(fields.split(","));
		JSONArray data = new JSONArray();
		try {
			for (int i = 0; i + 2 < friends.length && token.getPermissions().contains("user_friends"); i += 3) {
				JSONObject friend = new JSONObject().put("id", friends[i]);
				if (asked.contains("name"))
					friend.put("name", friends[i + 1]);
				if (asked.contains("picture") && friends[i + 2] != null)
					friend.put("picture", new JSONObject().put("data", new JSONObject().put("url", friends[i + 2])));
				data.put(friend);
			}
		} catch (JSONException e) {
			return new GraphResponse(null, new FacebookRequestError(-1, e.getMessage()));
		}
		return new GraphResponse(data, null);
	}
}
