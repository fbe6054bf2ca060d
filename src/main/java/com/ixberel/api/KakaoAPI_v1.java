/*
 * Implements the adapter on the version 1 Kakao SDK. It wraps one Kakao client, mirrors its access
 * and refresh tokens into NativeSupport shared preferences, and turns each SDK response into a
 * JSON string for a KakaoCallback. Most SDK requests are posted to the UI thread of the activity
 * from Pati.getInstance().getContext(), and SDK errors pass through CallFailure so the caller gets
 * a JSON failure body. Login first checks the saved tokens and falls back to the interactive flow,
 * whose handler stays in _loginHandler for onActivityResult and onResume. Image messages, chat
 * rooms, the block dialog and payments fail at once with code -999.
 */
package com.ixberel.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.kakao.api.Kakao;
import com.kakao.api.KakaoResponseHandler;
import com.kakao.api.util.KakaoTextUtils;
import com.ixberel.api.Callback.GetCashProducts;
import com.ixberel.api.Callback.KakaoCallback;
import com.ixberel.api.Callback.PurchaseCashProductFailure;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class KakaoAPI_v1 extends KakaoAPIVersionAdapter {
	private Kakao _kakao = null;
	/**
	 * Null until the interactive login path builds it on the UI thread; onActivityResult forwards
	 * results only once it is set, and onResume passes it to authorize.
	 */
	private KakaoResponseHandler _loginHandler = null;
    
	public KakaoAPI_v1(Context context, String clientID, String clientSecret) {
		super(context, clientID, clientSecret);
		this._kakao = new Kakao(Pati.getInstance().getContext(), clientID, clientSecret, "kakao" + clientID + "://exec");
		this._kakao.setLogLevel(Kakao.LogLevel.Warn);
		// Mirrors each token pair the SDK reports: if either token is empty both keys are removed,
		// otherwise both are stored, and save() runs in both cases so the change persists.
		this._kakao.setTokenListener(new Kakao.KakaoTokenListener() {
			public void onSetTokens(String at, String rt) {
				if(KakaoTextUtils.isEmpty(at) || KakaoTextUtils.isEmpty(rt)) {
					NativeSupport.NativeSharedPreferences.remove("KakaoAccessToken");
					NativeSupport.NativeSharedPreferences.remove("KakaoRefreshToken");						
				}
				else {
					NativeSupport.NativeSharedPreferences.set("KakaoAccessToken", at);
					NativeSupport.NativeSharedPreferences.set("KakaoRefreshToken", rt);
				}
				NativeSupport.NativeSharedPreferences.save();
			}
		});

		// Restores the pair the listener saved earlier; on first run both reads give null, and
		// those nulls are handed to the SDK as they are.
		String accessToken = NativeSupport.NativeSharedPreferences.get("KakaoAccessToken", null);
		String refreshToken = NativeSupport.NativeSharedPreferences.get("KakaoRefreshToken", null);
		this._kakao.setTokens(accessToken, refreshToken);
	}
	
	@Override

	public String getVersion() {
		return "1";
	}
	/**
	 * Pause, stop and destroy need no SDK work here; only onResume and onActivityResult act on
	 * lifecycle events.
	 */
	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
		// Authorization restarts on resume only when the SDK holds no tokens, using the handler
		// left by the last interactive login.
		if(!_kakao.hasTokens()) {
			Log.d("libpatisdk", "onResume: kakao authorize");
			_kakao.authorize(_loginHandler);
		}
	}

	@Override
	public void onStop() {
	}
	@Override
	public void onDestroy() {
	}
	
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    	((Activity)Pati.getInstance().getContext()).runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    			if (_loginHandler == null) {
    				Log.d("libpatisdk","[PATI] kakao loginhandler not settled.");
    			}
    			else {
    				_kakao.onActivityResult(requestCode, resultCode, data, (Activity)_context, _loginHandler);
    			}
    		}
    	});
	}
	

	/**
	 * Maps a Kakao status code to its constant name for the bodies CallFailure builds; for example
	 * -31 gives STATUS_EXCEED_INVITE_LIMIT, and a code not listed, such as -1, gives
	 * UNKNOWN_KAKAO_STATUS.
	 */
	private String KakaoStatusToMessage(int status) {
        String message;
        switch (status) {
            case 0:
                message = "STATUS_SUCCESS";
                break;
            case 10:
                message = "STATUS_SUCCESS_NOT_VERIFIED";
                break;
            case -10:
                message = "STATUS_NOT_FOUNT";
                break;
            case -20:
                message = "STATUS_EXCEED_POST_LIMIT";
                break;
            case -31:
                message = "STATUS_EXCEED_INVITE_LIMIT";
                break;
            case -11:
                message = "STATUS_DEACTIVATED_USER";
                break;
            case -13:
                message = "STATUS_UNREGISTERED_USER";
                break;
            case -14:
                message = "STATUS_UNSUPPORTED_DEVICE";
                break;
            case -9798:
                message = "STATUS_UNDER_MAINTENANCE";
                break;
            case -450:
                message = "STATUS_NOT_AUTHORIZED_AGE";
                break;
            case -451:
                message = "STATUS_LOWER_AGE_LIMIT";
                break;
            case -100:
                message = "STATUS_INSUFFICIENT_PERMISSION";
                break;
            case -12:
                message = "STATUS_INVALID_REQUEST";
                break;
            case -400:
                message = "STATUS_INVALID_GRANT";
                break;
            case -17:
                message = "STATUS_INVITE_MESSAGE_BLOCKED";
                break;
            case -16:
                message = "STATUS_MESSAGE_BLOCK_USER";
                break;
            case -500:
                message = "STATUS_UNKNOWN_ERROR";
                break;
            default:
                message = "UNKNOWN_KAKAO_STATUS";
                break;
        }
        return message;
    }
	
	/**
	 * Passes on the SDK's own result object when there is one. Otherwise it builds a body from the
	 * Kakao status, so kakaostatus -17 with a null result becomes
	 * {"status":-17,"message":"STATUS_INVITE_MESSAGE_BLOCKED"}. A JSONException while building
	 * falls back to a fixed -500 body.
	 */
	private void CallFailure(KakaoCallback callback, int httpstatus, int kakaostatus, JSONObject result) {
		if(result != null) {
			callback.onKakaoCallbackFailure(result.toString());
		} else {
	        try {
				JSONObject jObj = new JSONObject();
				jObj.put("status", kakaostatus);
				jObj.put("message", KakaoStatusToMessage(kakaostatus));
				callback.onKakaoCallbackFailure(jObj.toString());
	        } catch(JSONException ex) {
                callback.onKakaoCallbackFailure("{ \"errorCode\":-500, \"errorMsg\":\"invalid json in kakao\", \"otherInfos\":{} }");
	        }
		}
	}    

	@Override
	public void login(final KakaoCallback callback) {
		// Delegates with reallyManualLogin false, so the saved tokens are tried first.
		login(false, callback);
	}
	
	/**
	 * Both paths answer with one JSON object holding accesstoken and refreshtoken, read back from
	 * shared preferences with an empty string if absent, and userinfo from localUser. When
	 * reallyManualLogin is true, or the SDK holds no tokens, it runs the interactive SDK login
	 * instead of the token check.
	 */
	@Override
	public void login(final boolean reallyManualLogin, final KakaoCallback callback) {
		// 로컬에 토큰이 있으면 그 토큰으로 로그인한다.
		if(!reallyManualLogin && _kakao.hasTokens()) {
			localUser(new KakaoCallback() {
				@Override
				public void onKakaoCallbackSuccess(String meInfo) {
					try {
						JSONObject userInfo = new JSONObject(meInfo);
						// user_id is rewritten from a number to a string, so 12345 becomes
						// "12345"; a missing or non-numeric user_id throws JSONException and
						// yields the -500 body. The interactive path does not do this conversion.
						userInfo.put("user_id", String.valueOf(userInfo.getLong("user_id")));
						JSONObject ret = new JSONObject();
						ret.put("accesstoken", NativeSupport.NativeSharedPreferences.get("KakaoAccessToken", ""));
						ret.put("refreshtoken", NativeSupport.NativeSharedPreferences.get("KakaoRefreshToken", ""));
						ret.put("userinfo", userInfo);
						callback.onKakaoCallbackSuccess(ret.toString());
					} catch (JSONException e) {
						callback.onKakaoCallbackFailure("{ \"errorCode\":-500, \"errorMsg\":\"invalid json in kakao\", \"otherInfos\":{} }");						
					}

				}
				
				@Override
				public void onKakaoCallbackFailure(String errorMsg) {
					Log.d("libpatisdk","Failed to kakao auto login. trying kakao manual login..");
					// A failed token check retries as a forced interactive login, which cannot
					// come back here because it skips the token branch.
					login(true, callback);
				}
			});
		} else {
			((Activity)_context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Stored in the field before login starts because the SDK result comes back
					// later through onActivityResult, which hands this same handler to the SDK.
					_loginHandler = new KakaoResponseHandler(_context) {
						@Override
						protected void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
							// On success the profile is fetched through localUser before
							// answering, so the caller gets user info along with the tokens; a
							// profile failure is passed through unchanged.
							localUser(new KakaoCallback() {
								@Override
								public void onKakaoCallbackSuccess(String meInfo) {
									try {
										JSONObject ret = new JSONObject();
										ret.put("accesstoken", NativeSupport.NativeSharedPreferences.get("KakaoAccessToken", ""));
										ret.put("refreshtoken", NativeSupport.NativeSharedPreferences.get("KakaoRefreshToken", ""));
										ret.put("userinfo", new JSONObject(meInfo));
										callback.onKakaoCallbackSuccess(ret.toString());
									} catch(JSONException e) {
										callback.onKakaoCallbackFailure("{ \"errorCode\":-500, \"errorMsg\":\"invalid json in kakao\", \"otherInfos\":{} }");
									}
								}

								@Override
								public void onKakaoCallbackFailure(String errorRet) {
									callback.onKakaoCallbackFailure(errorRet);
								}								
							});
						}

						@Override
						protected void onError(int errCode, int kakaoStatus, JSONObject result) {
							CallFailure(callback, errCode, kakaoStatus, result);
						}
					};
					_kakao.login((Activity)_context, _loginHandler);
				}
			});
		}
    }
       
	/**
	 * Requests the signed-in user's profile and returns the SDK result as a JSON string; login
	 * uses it both to test saved tokens and to fill userinfo.
	 */
	public void localUser(final KakaoCallback callback) {
		((Activity)Pati.getInstance().getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
		        _kakao.localUser(new KakaoResponseHandler(_context) {
		            @Override
		            protected void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
		            	callback.onKakaoCallbackSuccess(result.toString());
		            }

		            @Override
		            protected void onError(int httpStatus, int kakaoStatus, JSONObject result) {
		            	CallFailure(callback, httpStatus, kakaoStatus, result);
		            }
		        });
			}
		});
    }

	
	/**
	 * Logout, unregister and getFriends share one pattern: post the SDK call to the UI thread,
	 * return the result JSON on success, and on error log the HTTP and Kakao status before calling
	 * CallFailure.
	 */
	@Override
	public void logout(final KakaoCallback callback) {
		((Activity)Pati.getInstance().getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
		        _kakao.logout(new KakaoResponseHandler(_context) {
		            @Override
		            protected void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
		            	callback.onKakaoCallbackSuccess(result.toString());
		            }

		            @Override
		            protected void onError(int httpStatus, int kakaoStatus, JSONObject result) {
		    			Log.d("libpatisdk", "[PATI] kakao failed, http(" + String.valueOf(httpStatus) + ") kakao(" + String.valueOf(kakaoStatus) + ")");
		            	CallFailure(callback, httpStatus, kakaoStatus, result);
		            }
		        });
    		}
		});
    }
	
	@Override
	public void unregister(final KakaoCallback callback) {
		((Activity)Pati.getInstance().getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
		        _kakao.unregister(new KakaoResponseHandler(_context) {
		            @Override
		            protected void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
		            	callback.onKakaoCallbackSuccess(result.toString());
		            }

		            @Override
		            protected void onError(int httpStatus, int kakaoStatus, JSONObject result) {
		    			Log.d("libpatisdk", "[PATI] kakao failed, http(" + String.valueOf(httpStatus) + ") kakao(" + String.valueOf(kakaoStatus) + ")");
		            	CallFailure(callback, httpStatus, kakaoStatus, result);
		            }
		        });
    		}
		});
    }	
	
	@Override
	public void getFriends(final KakaoCallback callback) {
		((Activity)Pati.getInstance().getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
		        _kakao.friends(new KakaoResponseHandler(_context) {
		            @Override
		            protected void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
		            	callback.onKakaoCallbackSuccess(result.toString());
		            }

		            @Override
		            protected void onError(int httpStatus, int kakaoStatus, JSONObject result) {
		    			Log.d("libpatisdk", "[PATI] kakao failed, http(" + String.valueOf(httpStatus) + ") kakao(" + String.valueOf(kakaoStatus) + ")");
		            	CallFailure(callback, httpStatus, kakaoStatus, result);
		            }
		        });
    		}
		});
	}
	
	/**
	 * Sends a template link message to receiverId, handing linkMessageMetaInfo and the template ID
	 * to the SDK as they are.
	 */
	@Override
    public void sendLinkMessage(final String receiverId, final String templateId
    		, final HashMap<String, Object> linkMessageMetaInfo, final KakaoCallback callback) {
    	((Activity)Pati.getInstance().getContext()).runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
	        	_kakao.sendLinkMessage(_context, new KakaoResponseHandler(_context) {
					@Override
					protected void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
						callback.onKakaoCallbackSuccess(result.toString());
					}
									
					@Override
					protected void onError(int httpStatus, int kakaoStatus, JSONObject result) {
						CallFailure(callback, httpStatus, kakaoStatus, result);
					}
	        	}, receiverId, templateId, linkMessageMetaInfo);
    		}
    	});

    }
    
	@Override    
	public void postKakaoStory(final String imagePath, final String message, final KakaoCallback callback) {
		// The story activity class is named by the meta-data key
		// com.ixberel.api.KakaoStoryActivity in the application info, and it is resolved on the
		// calling thread before anything is posted.
		String kakaoStoryActivityName = _context.getApplicationInfo().metaData.getString("com.ixberel.api.KakaoStoryActivity");
		try {
			final Class storyActivity = Class.forName(kakaoStoryActivityName);
			((Activity)Pati.getInstance().getContext()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
	        		// The image file is decoded to a bitmap on the UI thread, as an argument to
	        		// the SDK call that starts the story activity.
	        		_kakao.startPostStoryActivity(new KakaoResponseHandler(_context) {
						@Override
						protected void onError( int httpStatus, int kakaoStatus, JSONObject result) {
			    			Log.d("libpatisdk", "[PATI] kakao failed, http(" + String.valueOf(httpStatus) + ") kakao(" + String.valueOf(kakaoStatus) + ")");
							CallFailure(callback, httpStatus, kakaoStatus, result);
						} 
						
						@Override
						protected void onComplete( int httpStatus, int kakaoStatus, JSONObject result) {
		            		// Success reports an empty JSON object rather than the SDK result.
		            		callback.onKakaoCallbackSuccess("{}");
						}
	        		}, (Activity) _context, storyActivity, BitmapFactory.decodeFile(imagePath), message);							
				}
			});

		} catch (ClassNotFoundException e) {
			Utility.printStackTrace(e);
			// A class name that does not resolve reports -999 without touching the SDK.
			callback.onKakaoCallbackFailure("{ \"errorCode\":-999, \"errorMsg\":\"kakaostory activity not found\", \"otherInfos\":{} }");
		}
	}    
	
	@Override
	public void sendInviteWithSupportedOS(final String receiverID, final String templateId
									, final String args, final HashMap<String, Object> linkMessageMetaInfo
									, final KakaoCallback callback) {
		// The invite is sent as an ordinary link message through sendLinkMessage with the same
		// receiver, template and metadata.
		sendLinkMessage(receiverID, templateId, linkMessageMetaInfo, callback);
	}
	
	@Override    
	public void sendMessageWithImage(final String receiverID, final String templateId, 
    		final String imagePath, final HashMap<String, Object> templateArgument, final KakaoCallback callback) {
		// This method and the chat-room, block-dialog and payment methods below report -999 on the
		// calling thread without contacting the SDK.
		callback.onKakaoCallbackFailure("{ \"errorCode\":-999, \"errorMsg\":\"invalid api on this kakao sdk version\", \"otherInfos\":{} }");
	}
	@Override
	public void sendMessageToChatRoom(final String chatId, final String templateId, final String jsonMetaInfo, final KakaoCallback callback) {
		callback.onKakaoCallbackFailure("{ \"errorCode\":-999, \"errorMsg\":\"invalid api on this kakao sdk version\", \"otherInfos\":{} }");
	}
	
	@Override
	public void getChatRooms(final KakaoCallback callback) {
		callback.onKakaoCallbackFailure("{ \"errorCode\":-999, \"errorMsg\":\"invalid api on this kakao sdk version\", \"otherInfos\":{} }");
	}
	
	@Override
	public void showKakaoMessageBlockDialog(final KakaoCallback callback) {
		callback.onKakaoCallbackFailure("{ \"errorCode\":-999, \"errorMsg\":\"invalid api on this kakao sdk version\", \"otherInfos\":{} }");
	}
	
	@Override
	public void requestPayment(final String user_pid, final String serialNum, final PurchaseCashProductFailure purchaseCashProductFailureCallback) {
		// Payment calls report through PurchaseCashProductFailure with the code as a string, a
		// message and a null third argument.
		purchaseCashProductFailureCallback.onFailure("-999", "invalid api on this kakao sdk version", null);
	}

	@Override
	public void retrieveCashProducts(final JSONObject products, final GetCashProducts getCashProductsCallback) {
		getCashProductsCallback.onFailure("-999", "invalid api on this kakao sdk version", null);
	}

	@Override
	public void onPurchaseCallbackReady() {
	}
}
