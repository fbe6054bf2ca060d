/* Stand-in for the Facebook SDK's LoginResult: a successful login (its token is then current). */
package com.facebook.login;

public class LoginResult {
	/**
	 * Unlike the SDK's LoginResult, this carries no token or permissions.
	 */
	LoginResult() {
	}
}
