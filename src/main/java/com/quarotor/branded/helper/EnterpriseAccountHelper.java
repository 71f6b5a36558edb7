package com.quarotor.branded.helper;

import android.content.Context;
import android.content.Intent;

import com.android.volley.Response;
import com.parse.LogOutCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.quarotor.branded.activity.EnterpriseAccountLoginActivity;
import com.quarotor.branded.model.CompletionHandler;

import org.json.JSONObject;

// Sign-in of the enterprise flavor (R.string.enterprise_app_login set): signing out, and the sign-in screen.
public class EnterpriseAccountHelper {

    public static void logout(Context context, final CompletionHandler handler) {
        ParseUser.logOutInBackground(new LogOutCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    handler.onSuccess();
                } else {
                    handler.onFailure();
                }
            }
        });
    }

    // Opens the sign-in screen; the request that needed the sign-in (none when signing out) is not replayed here.
    public static void showLoginScreen(Context context, int method, String url, JSONObject body,
                                       Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        context.startActivity(new Intent(context, EnterpriseAccountLoginActivity.class));
    }
}
