/*
 * Declares the package-private callback types that Facebook reports to. Login gets the Facebook
 * id, token and profile JSON, friend lists arrive as two JSON objects, permission info comes as a
 * JSON array string, and each type has a matching failure method that takes a message.
 */
package com.ixberel.api;

import org.json.JSONObject;

class FacebookCallback {
    public abstract static class Login {
        public abstract void onLoginSuccess(String fbid, String token, JSONObject user_info);
        public abstract void onLoginFailure(String error_msg);
    }

    public abstract static class GetFriends {
        /**
         * app_user_infos maps Facebook id to name and picture; Facebook always passes
         * noapp_user_infos empty.
         */
        public abstract void onGetFriendsSuccess(JSONObject app_user_infos, JSONObject noapp_user_infos);
        public abstract void onGetFriendsFailure(String error);
    }

    public abstract static class GetPermissions {
        public abstract void onGetPermissionSuccess(String info);
        public abstract void onGetPermissionFailure(String error);
    }

    public abstract static class ReAskPermission {
        public abstract void onReAskPermissionSuccess();
        public abstract void onReAskPermissionFailure(String error);
    }
}
