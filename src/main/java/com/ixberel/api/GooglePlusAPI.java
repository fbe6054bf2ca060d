/*
 * Signs a user in to Google Plus through a Google API client, signs them out and revokes access,
 * and reports each outcome to a caller's callback as a JSON string. Login checks the account
 * permission and connects the client. On connection, the current person's profile goes into
 * _userInfo, an OAuth token is fetched in the background, and success reports the profile plus the
 * token. Connection failures that have a resolution launch a system activity, so the host must
 * forward onActivityResult and onRequestPermissionResult for the flow to resume or fail. A
 * non-null _loginCallback marks a login in flight until success or CallLoginFailure clears it, and
 * failures reach callbacks on the UI thread.
 */
package com.ixberel.api;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlusAPI implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	/**
	 * Request codes for startResolutionForResult and startActivityForResult; onActivityResult uses
	 * the four resolve codes to pick the failure reported on a non-OK result, and the auth code to
	 * retry the token fetch.
	 */
	private static final int REQUEST_RESOLVE_ERROR             = 10101;
	private static final int REQUEST_RESOLVE_SIGN_IN_REQUIRED  = 10102;
	private static final int REQUEST_RESOLVE_RESOLUTION_REQUIRED = 10103;
	private static final int REQUEST_RESOLVE_SERVICE_MISSING_PERMISSION = 10104;
	private static final int REQUEST_AUTH_CODE = 20100;

	/**
	 * Callback of the pending login; while non-null, Login and Logout refuse new calls.
	 */
	private Callback.GooglePlusCallback _loginCallback = null;

	/**
	 * True while a resolution activity is out; a further connection failure with it set fails the
	 * login instead of resolving again.
	 */
	private boolean    _resolvingError = false;
	/**
	 * Holds profile_url, id, accountName and, once fetched, token; ClearAuthUtilToken reads the
	 * token from here, so callers clear this only after calling it.
	 */
	private JSONObject _userInfo = null;
	
	
	protected GoogleApiClient _apiClient;
	
	/**
	 * Registers this object as the connection and failure listener and asks for the Plus API with
	 * login and profile scopes; a non-null cb may add to the builder before build. The client is
	 * not connected here; Login does that.
	 */
	public GooglePlusAPI( Callback.BuildGoogleApiClient cb ){
		GoogleApiClient.Builder builder = new GoogleApiClient.Builder( Pati.getInstance().getContext() );
		builder
			.addConnectionCallbacks(this)
			.addOnConnectionFailedListener(this)
			.addApi(Plus.API)
			.addScope(Plus.SCOPE_PLUS_LOGIN)
			.addScope(Plus.SCOPE_PLUS_PROFILE);
		
		if(cb != null){
			cb.onBuild(builder);
		}
		
		_apiClient = builder.build();
	}

	/**
	 * 구글플러스 로그인
	 * @param cb
	 */
	public void Login( final Callback.GooglePlusCallback cb ){
		// A second Login while one is pending fails only the new callback; the pending one keeps
		// waiting.
		if(_loginCallback != null){
			CallFailure(cb, PATI_DEFINED_ERROR.LOGIN_IS_IN_PROGRESS);
			return;
		}

		_loginCallback = cb;//콜백 지정

		// From Jelly Bean up, GET_ACCOUNTS must be granted first. If a rationale should be shown,
		// the login fails at once; otherwise the permission is requested with code 102 and the
		// login stays pending until onRequestPermissionResult.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ){
			String strPermissionName = Manifest.permission.GET_ACCOUNTS;
			Activity activity = Pati.getInstance().getActivity();

			if(!Utility.isPermissionGranted(activity, strPermissionName)) {
				if (ActivityCompat.shouldShowRequestPermissionRationale(activity, strPermissionName)) {
					CallLoginFailure(PATI_DEFINED_ERROR.PERMISSION_DENIED);
				} else {
					ActivityCompat.requestPermissions(activity, new String[]{strPermissionName}, 102);
				}
				
				return;
			}
		}
		
		// Connect only when idle; the connect result arrives later in onConnected or
		// onConnectionFailed.
		if( !_apiClient.isConnecting() && !_apiClient.isConnected() ){
			_apiClient.connect();
		}
		else if( _apiClient.isConnected() ){
			// When the client is already connected, the profile and token step runs at once; a
			// client still connecting goes on through onConnected.
			GoogleApiConnectSucceeded();
		}
	}
	
	/**
	 * 구글플러스 로그아웃. Unregister 로 탈퇴 처리 해야 합니다.
	 * @param cb
	 */
	public void Logout( Callback.GooglePlusCallback cb ){
		if(_loginCallback != null){
			CallFailure(cb, PATI_DEFINED_ERROR.LOGIN_IS_IN_PROGRESS);
			return;
		}
		
		// The token clear is queued while _userInfo still holds the token, and _userInfo is nulled
		// only afterwards.
		if( _apiClient.isConnected() ){
			ClearAuthUtilToken();
			Plus.AccountApi.clearDefaultAccount(_apiClient);
			_apiClient.disconnect();
			_userInfo = null;
			cb.onGooglePlusCallbackSuccess("{}");
			return;
		}
		
		CallFailure(cb, PATI_DEFINED_ERROR.LOGIN_REQUIRED);
	}
	
	/**
	 * 구글플러스 계정 탈퇴
	 * @param cb
	 */
	public void Unregister( final Callback.GooglePlusCallback cb ){
		// Unlike Logout, no pending-login check is made here.
		if(_apiClient.isConnected()){
			ClearAuthUtilToken();
			Plus.AccountApi.clearDefaultAccount(_apiClient);
			// Revocation is asynchronous; _userInfo is cleared and success reported only once the
			// result arrives.
			Plus.AccountApi.revokeAccessAndDisconnect(_apiClient)
			.setResultCallback( new ResultCallback<com.google.android.gms.common.api.Status>(){
	            @Override
	            public void onResult(com.google.android.gms.common.api.Status stat){
	                if( stat.isSuccess() ){
	                	// Disconnect only if the client still reports connected after the revoke.
	                	if( _apiClient.isConnected() ){
	                		_apiClient.disconnect();
	                	}
	                	_userInfo = null;
	                	cb.onGooglePlusCallbackSuccess("{}");
	                }
	                else{
	                	CallFailure(cb, PATI_DEFINED_ERROR.REVOKE_GOOGLE_PLUS_ACCOUNT_FAILED);
	                }
	            }
	        });
			return;
		}
		
		CallFailure(cb, PATI_DEFINED_ERROR.LOGIN_REQUIRED);
	}
	
	//activity 가 변화하면 호출해 주어야 합니다.
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if( requestCode == REQUEST_RESOLVE_ERROR ||
			requestCode == REQUEST_RESOLVE_SIGN_IN_REQUIRED ||
			requestCode == REQUEST_RESOLVE_RESOLUTION_REQUIRED ||
			requestCode == REQUEST_RESOLVE_SERVICE_MISSING_PERMISSION )
		{
			// Cleared so a later connection failure can start a new resolution.
			_resolvingError = false;
			// On RESULT_OK the client reconnects, and the outcome comes back through onConnected
			// or onConnectionFailed.
			if( resultCode == Activity.RESULT_OK ){
				if( !_apiClient.isConnecting() && !_apiClient.isConnected() ){
					_apiClient.connect();  
				}
			}
			else{
				switch(requestCode){
					case REQUEST_RESOLVE_ERROR:
					default:
						// For example, backing out of a SIGN_IN_REQUIRED resolution reports
						// USER_CANCELED, whose code is "PATI-4".
						CallLoginFailure(PATI_DEFINED_ERROR.UNKNOWN_ERROR); break; 
					case REQUEST_RESOLVE_SIGN_IN_REQUIRED:
						CallLoginFailure(PATI_DEFINED_ERROR.USER_CANCELED); break;
					case REQUEST_RESOLVE_RESOLUTION_REQUIRED:
						CallLoginFailure(PATI_DEFINED_ERROR.RESOLUTION_FAILED); break;
					case REQUEST_RESOLVE_SERVICE_MISSING_PERMISSION:
						CallLoginFailure(PATI_DEFINED_ERROR.PERMISSION_DENIED); break;
				}
			}
		}
		
		// This code comes from the consent screen launched for a recoverable token error; on OK
		// the token fetch runs again with the same _userInfo.
		if( requestCode == REQUEST_AUTH_CODE ){
			if( resultCode == Activity.RESULT_OK) {
				GetTokenAndCompleteLogin();
			}
			else {
				CallLoginFailure(PATI_DEFINED_ERROR.USER_CANCELED);
			}
		}
	}
	
	/**
	 * Returns true only when code 102 is granted while a login is pending; a denial, or a 102
	 * result with no pending login, goes to CallLoginFailure and returns false.
	 */
	public boolean onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
		boolean isResultHandled = false;
		// 계정 접근 권한 요청에 따른 응답 처리
		if(requestCode == 102 && _loginCallback != null) {
			// An empty grantResults counts as a denial.
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				if( !_apiClient.isConnecting() && !_apiClient.isConnected() ) {
					_apiClient.connect();
				} else if( _apiClient.isConnected() ) {
					GoogleApiConnectSucceeded();
				}

				isResultHandled = true;
			} else {
				CallLoginFailure(PATI_DEFINED_ERROR.PERMISSION_DENIED);
			}
		} else if(requestCode == 102) {
			CallLoginFailure(PATI_DEFINED_ERROR.PERMISSION_DENIED);
		}

		return isResultHandled;
	}

	// 아래는 GoogleApiClient 콜백 함수입니다.
	@Override
	public void onConnected(Bundle result) {
		if(result != null) {
			Log.d("libpatisdk", "onConnected success: " + result.toString());
		}
		else {
			Log.d("libpatisdk", "onConnected success: bundle is null");	
		}

		GoogleApiConnectSucceeded();
	}
	
	@Override
	public void onConnectionSuspended(int cause) {
		// Only logged; the pending login keeps its callback.
		Log.d("libpatisdk", "[PATI] google+ login suspended.");
	}

	/**
	 * 구글 플레이 스토어 앱을 로그인시 문제가 있을 때 처리합니다.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// SERVICE_MISSING fails at once with no resolution attempt.
		if( result.getErrorCode() == ConnectionResult.SERVICE_MISSING ){
			CallLoginFailure(PATI_DEFINED_ERROR.GOOGLE_PLAY_SERVICE_MISSING);
		}
		else{
			// While a resolution is under way, a further failure (the reconnect's after a failed
			// launch) ends the pending login; onActivityResult resets the flag for the four resolve
			// request codes.
			if( !_resolvingError ){
				if( result.hasResolution() ){
					try{
					    _resolvingError = true;
						// The request code tells onActivityResult which failure to report if the
						// user cancels; error codes without their own case keep
						// REQUEST_RESOLVE_ERROR.
						int requestCode = REQUEST_RESOLVE_ERROR;
						switch( result.getErrorCode() ){
							case ConnectionResult.SIGN_IN_REQUIRED: requestCode = REQUEST_RESOLVE_SIGN_IN_REQUIRED; break;
							case ConnectionResult.RESOLUTION_REQUIRED: requestCode = REQUEST_RESOLVE_RESOLUTION_REQUIRED; break;
							case ConnectionResult.SERVICE_MISSING_PERMISSION: requestCode = REQUEST_RESOLVE_SERVICE_MISSING_PERMISSION; break;
							default:
								GooglePlayServicesUtil.getErrorDialog( result.getErrorCode(), (Activity)Pati.getInstance().getContext(), requestCode);
						}
						
					    // The outcome returns through onActivityResult with the chosen request
					    // code.
					    result.startResolutionForResult(  (Activity)Pati.getInstance().getContext(), requestCode );
					}
					catch( IntentSender.SendIntentException e ){
						// The flag stays true after a failed resolution launch, so a failure from
						// this reconnect is not resolved again but fails the login.
						_resolvingError = true;
						_apiClient.connect();
					}
				}
				else{
					// The failure code is "GOOG" plus the connection error code, so a code of 7
					// gives "GOOG7".
					CallLoginFailure( "GOOG" + String.valueOf( result.getErrorCode() ), "google play service can't resolve connection error. need to check error code" );
				}
			}
			else{
				// Reset so a later Login can attempt a resolution again.
				_resolvingError = false;
				CallLoginFailure(PATI_DEFINED_ERROR.RESOLUTION_FAILED);
			}
		}
	}
	/**
	 * 구글 api 로그인 완료
	 */
	private void GoogleApiConnectSucceeded(){
		// Reached from onConnected and straight from Login or onRequestPermissionResult when the
		// client is already connected; with no pending login it only logs.
		if(_loginCallback != null){
			try {
				Person person = Plus.PeopleApi.getCurrentPerson(_apiClient);
				// A fresh object per login, so no token from an earlier login carries over.
				_userInfo = new JSONObject();
				_userInfo.put("profile_url", person.getUrl());
				_userInfo.put("id", person.getId() );
				_userInfo.put("accountName", person.getDisplayName() );

				GetTokenAndCompleteLogin();
			} catch (JSONException e) {
				CallLoginFailure(PATI_DEFINED_ERROR.INVALID_JSON);
			} catch (Exception e) {
				e.printStackTrace();
				// Any other exception here, such as a null person, ends the login with
				// UNKNOWN_ERROR.
				CallLoginFailure(PATI_DEFINED_ERROR.UNKNOWN_ERROR);
			}
		}
		else{
			Log.w("libpatisdk", "[PATI] google+ warning: _loginCallback is null!");
		}
	}
	
	/**
	 * 구글플러스 인증토큰을 삭제합니다.
	 */
	private void ClearAuthUtilToken(){
		if(_userInfo == null) return;
		// optString gives "" when no token was stored, and that case returns below.
		final String token = _userInfo.optString("token", "");
		if(token.equals("")) return;

		// clearToken blocks and may not run on the main thread. AsyncTask's serial executor also
		// runs GetTokenAndCompleteLogin, so a later login never gets the cleared token.
		AsyncTask.execute(new Runnable(){
			@Override
			public void run(){
				try {
					GoogleAuthUtil.clearToken(Pati.getInstance().getContext(), token);
				} catch (Exception e) {
					Utility.printStackTrace(e);
				}
			}
		});
	}
	
	/**
	 * 새로운 구글 인증토큰을 가져오고, 로그인 성공 콜백을 수행합니다.
	 */
	private void GetTokenAndCompleteLogin(){
		new AsyncTask<Object, Object, Object>(){
			@Override
			protected Object doInBackground(Object... params){
				try {
					// getToken blocks, so it runs in doInBackground. A
					// UserRecoverableAuthException launches its intent with REQUEST_AUTH_CODE and
					// leaves the login pending for onActivityResult.
					final String token = GoogleAuthUtil.getToken( Pati.getInstance().getContext(),
									Plus.AccountApi.getAccountName(_apiClient),
									"oauth2: https://www.googleapis.com/auth/plus.login");
					// Only the token is fetched on the AsyncTask's background thread; the login
					// state and the callback are handled on the UI thread, as CallFailure posts
					// failures.
					((Activity)Pati.getInstance().getContext()).runOnUiThread(new Runnable(){
						@Override
						public void run(){
							try {
								_userInfo.put("token",token);
								_loginCallback.onGooglePlusCallbackSuccess(_userInfo.toString());
								// Cleared only after success is delivered, which lets the next
								// Login through.
								_loginCallback = null;
							} catch (JSONException e) {
								CallLoginFailure(PATI_DEFINED_ERROR.INVALID_JSON);
							}
						}
					});
				} catch (UserRecoverableAuthException userAuthEx) {
					((Activity)Pati.getInstance().getContext()).startActivityForResult(userAuthEx.getIntent(), REQUEST_AUTH_CODE);
				} catch (final Exception e) {
					e.printStackTrace();
					((Activity)Pati.getInstance().getContext()).runOnUiThread(new Runnable(){
						@Override
						public void run(){
							// Uses the enum's code but the exception's own message instead of the
							// enum text.
							CallLoginFailure(PATI_DEFINED_ERROR.GET_GOOGLE_AUTH_TOKEN_FAILED.getErrorCode(), e.getLocalizedMessage());
						}
					});
				}
				return null;
			}
		}.execute();
	}


	private void CallLoginFailure(PATI_DEFINED_ERROR error) {
		CallLoginFailure(error.getErrorCode(), error.getErrorMsg());
	}

	/**
	 * 콜백 호출 및 초기화
	 * @param errorCode 에러코드
	 * @param errorMSG 에러 메시지
	 */
	private void CallLoginFailure( String errorCode, String errorMSG ){
		// Only the pending login's callback hears the failure; with none pending, the failure is
		// only logged.
		if(_loginCallback != null){
			CallFailure(_loginCallback, errorCode, errorMSG );
			// A failed login leaves no partial profile behind.
			_userInfo = null;
			_loginCallback = null; //항상 널을 처리
		} else{
			Log.w("libpatisdk", "[PATI] google+ warning: _loginCallback is null!");
		}
	}

	/**
	 * 실패 콜백을 호출합니다.
	 * @param cb 콜백
	 * @param patiError 에러 타입
	 */
	private static void CallFailure(final Callback.GooglePlusCallback cb, PATI_DEFINED_ERROR patiError){
		CallFailure(cb, patiError.getErrorCode(), patiError.getErrorMsg());
	}

	/**
	 * 실패 콜백을 호출합니다.
	 * @param cb 콜백
	 * @param code 에러 코드
	 * @param msg 에러 메시지
	 */
	private static void CallFailure(final Callback.GooglePlusCallback cb, String code, String msg){
		// Builds {"code": ..., "msg": ...} and posts the call to the UI thread, so this can be
		// called from any thread.
		try{
			final JSONObject json = new JSONObject();
			json.put("code",  code);
			json.put("msg", msg);

			((Activity)Pati.getInstance().getContext()).runOnUiThread(new Runnable(){
				@Override
				public void run(){
					cb.onGooglePlusCallbackFailure(json.toString());
				}
			});
		}
		catch( JSONException e ){
			((Activity)Pati.getInstance().getContext()).runOnUiThread(new Runnable(){
				@Override
				public void run(){
					// Fixed string used when building the JSON object throws.
					cb.onGooglePlusCallbackFailure("{ \"errorCode\":\"PATI_6\", \"errorMsg\":\"invalid json\" }");
				}
			});
		}
	}
	
	/**
	 * Error catalogue; each entry pairs a negative number with a message, and getErrorCode
	 * prefixes "PATI".
	 */
	private enum PATI_DEFINED_ERROR{
		GOOGLE_PLAY_SERVICE_MISSING(-1, "google play service missing"),
		LOGIN_IS_IN_PROGRESS(-2, "Google plus login is in progress"),
		LOGIN_REQUIRED(-3, "Google plus login is required"),
		USER_CANCELED(-4, "user canceled to select account"),
		INVALID_JSON(-5, "invalid json error"),
		GET_GOOGLE_AUTH_TOKEN_FAILED(-6, "exception in getting google+ auth token"),
		REVOKE_GOOGLE_PLUS_ACCOUNT_FAILED(-7, "revoking google plus access is failed"),
		RESOLUTION_FAILED(-8, "completing resolution failed"),
		PERMISSION_DENIED(-9, "permission denied"),
		UNKNOWN_ERROR(-999, "unknown error occured");
		
		private final int _code;
		private final String _message;

		PATI_DEFINED_ERROR(int code, String message) {
			_code = code;
			_message = message;
		}

		/**
		 * For example, LOGIN_IS_IN_PROGRESS with code -2 gives "PATI-2".
		 */
		public String getErrorCode() { return "PATI"+String.valueOf(_code); }
		public String getErrorMsg() { return _message; }
	}
}
