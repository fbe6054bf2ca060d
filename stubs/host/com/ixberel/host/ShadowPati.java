/*
 * Host stand-in: Pati's native methods, as the game's native library implements them.
 * initSDK() does what the library does through JNI: getMarket(), then the private initSDKAndroid().
 */
package com.ixberel.host;

import com.ixberel.api.Pati;

import java.lang.reflect.Method;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(Pati.class)
public class ShadowPati {
	@RealObject
	private Pati realPati;

	@Implementation
	protected boolean initSDK() throws Exception {
		realPati.getMarket();
		Method init = Pati.class.getDeclaredMethod("initSDKAndroid");
		init.setAccessible(true);
		return (Boolean) init.invoke(realPati);
	}

	@Implementation
	protected int getGameId() {
		return NativeHost.gameId;
	}

	@Implementation
	protected int getLoggedInUserId() {
		return NativeHost.userId;
	}

	@Implementation
	protected String getLoggedInAdid() {
		return NativeHost.adid;
	}

	@Implementation
	protected int getLoggedInAuthTypeNative() {
		return NativeHost.authType;
	}

	@Implementation
	protected String getLaunchInfo() {
		return NativeHost.launchInfo;
	}

	@Implementation
	protected void onPushArrived(String msg) {
		NativeHost.record("onPushArrived " + msg);
	}

	@Implementation
	protected void onClosedWebView() {
		NativeHost.record("onClosedWebView");
	}

	@Implementation
	protected void addPushToken() {
		NativeHost.record("addPushToken");
	}

	@Implementation
	protected void setKakaoV2Flag(boolean enable) {
		NativeHost.record("setKakaoV2Flag " + enable);
	}
}
