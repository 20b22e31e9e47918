// Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): a button whose click logs
// in the account file's account instead of opening Facebook.
package com.facebook.login.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAccount;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.login.LoginResult;

import org.json.JSONObject;

public class LoginButton extends Button {
    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Log in");
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /**
     * Runs the click listener that the app set, then logs in: a readable account sets the current
     * token and profile and reports success, else the callback gets an error.
     */
    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        JSONObject account = FacebookAccount.read();
        final String id = account == null ? "" : account.optString("id");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (id.isEmpty()) {
                    callback.onError(new FacebookException("No readable Facebook account"));
                } else {
                    AccessToken token = new AccessToken("token" + id);
                    AccessToken.setCurrentAccessToken(token);
                    Profile.setCurrentProfile(new Profile(id));
                    callback.onSuccess(new LoginResult(token));
                }
            }
        });
        return handled;
    }
}
