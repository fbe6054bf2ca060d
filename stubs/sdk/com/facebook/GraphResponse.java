/* Stand-in for the Facebook SDK's GraphResponse: the answer's data array or its error. */
package com.facebook;

import org.json.JSONArray;

public class GraphResponse {
	final JSONArray data;
	private final FacebookRequestError error;

	GraphResponse(JSONArray data, FacebookRequestError error) {
		this.data = data;
		this.error = error;
	}

	public FacebookRequestError getError() {
		return error;
	}

	@Override
	public String toString() {
		return error != null ? "{error " + error.getErrorCode() + ": " + error.getErrorMessage() + "}" : "{data " + data + "}";
	}
}
