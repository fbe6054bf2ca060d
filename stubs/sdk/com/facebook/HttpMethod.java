/* Stand-in for the Facebook SDK's HttpMethod of a Graph request. */
package com.facebook;

public enum HttpMethod {
	/**
	 * There is no POST, unlike the SDK's HttpMethod.
	 */
	GET, DELETE
}
