package com.ixberel.api;

/**
 * Thrown inside HttpRequest.run for a missing response or a bad status; reported as -804.
 */
public class HttpRequestFailException extends Exception {
	public HttpRequestFailException(String message)
	{
		// Only the message is kept; no cause is chained.
		super(message);
	}
}
