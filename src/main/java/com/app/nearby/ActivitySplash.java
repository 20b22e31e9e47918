/*
 * Splash screen that decides where a session starts. After creation it logs signing-certificate
 * digests and runs checkLogin: an existing Firebase session fetches the user record, a cached
 * Facebook token is exchanged for a Firebase credential, and with neither the Facebook button is
 * shown. After sign-in, a missing user record is created from Facebook info. On success the app
 * goes to the nearby list if birthday and gender are set, or to profile update otherwise, and the
 * splash finishes; failures fall back to showLoginButton.
 */
package com.app.nearby;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.app.nearby.listener.OnFetchUserInfoListener;
import com.app.nearby.listener.OnUpdateInfoListener;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;

import java.security.MessageDigest;

public class ActivitySplash extends AppCompatActivity {
    LoginButton btnLogin;
    View btnFacebook, layoutSigning;
    CallbackManager mCallbackManager;
    private FirebaseAuth mAuth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        layoutSigning = findViewById(R.id.layoutSigning);
        btnFacebook = findViewById(R.id.btnFacebook);
        btnLogin = findViewById(R.id.login_button);
        mCallbackManager = CallbackManager.Factory.create();
        mAuth = FirebaseAuth.getInstance();

        QLog.printLogD("onCreate");

        // These callbacks fire only after onActivityResult forwards the login result to
        // mCallbackManager. Cancel and error both restore the Facebook button and hide the signing
        // layout.
        btnLogin.registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                handleFacebookAccessToken(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
                btnFacebook.setVisibility(View.VISIBLE);
                layoutSigning.setVisibility(View.GONE);
            }

            @Override
            public void onError(FacebookException e) {
                Toast.makeText(ActivitySplash.this, "Login failed", Toast.LENGTH_SHORT).show();
                btnFacebook.setVisibility(View.VISIBLE);
                layoutSigning.setVisibility(View.GONE);
            }
        });

        // Logs a Base64 SHA digest of each signing certificate; any failure is only logged, so
        // startup carries on to checkLogin.
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    getPackageName(),
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String hashKey = new String(Base64.encode(md.digest(), Base64.DEFAULT));
                QLog.printLogE("hash key: " + hashKey);
            }
        } catch (Exception e) {
            Log.e("exception", e.toString());
        }

        checkLogin();
    }

    //region Check login
    private void checkLogin() {
        if (NearbyFirebase.getInstance().isAuthenticated()) {
            NearbyFirebase.getInstance().fetchUserDataFromServer(new OnFetchUserInfoListener() {
                @Override
                public void onCompleted(User user) {
                    // A session without a stored user record is treated as logged out.
                    if (user != null) {
                        //User already login
                        onLoginSuccess();
                    } else {
                        showLoginButton();
                    }
                }
            });
        } else {
            // A cached Facebook token skips the button and signs in to Firebase directly.
            if (AccessToken.getCurrentAccessToken() != null) {
                handleFacebookAccessToken(AccessToken.getCurrentAccessToken());
            } else {
                showLoginButton();
            }
        }
    }

    private void onLoginSuccess() {
        if (isEnoughInfo()) {
            startActivity(new Intent(this, ActivityListNearby.class));
        } else {
            startActivity(new Intent(this, ActivityUpdateProfile.class));
        }
        // Finishing removes the splash from the back stack, so Back does not return here.
        finish();
    }

    private boolean isEnoughInfo() {
        User user = NearbyFirebase.getInstance().getLoggedUser();
        // Requires a non-zero birthday and gender >= 1, as the profile screen treats values below 1
        // as unset.
        return user.getBirthday() != 0 && user.getGender() >= 1;
    }
    //endregion

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding the FacebookCallback registered in onCreate would never run.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private void showLoginButton() {
        // Logging out clears a token that failed or led nowhere, so the next checkLogin does not
        // reuse it.
        if (AccessToken.getCurrentAccessToken() != null) {
            LoginManager.getInstance().logOut();
        }

        Handler handler = new Handler();
        // The custom button fades in after a one-second delay.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                btnFacebook.setVisibility(View.VISIBLE);
                layoutSigning.setVisibility(View.GONE);
                Animation fadeInAnimation = AnimationUtils.loadAnimation(ActivitySplash.this, R.anim.fade);
                btnFacebook.startAnimation(fadeInAnimation);

                btnFacebook.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The visible custom view delegates to the LoginButton, which carries the
                        // registered callback.
                        btnLogin.performClick();
                    }
                });

            }
        }, 1000);

        // Swaps the button for the signing indicator when the login button is clicked; cancel,
        // error or failure swap back.
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnFacebook.setVisibility(View.GONE);
                layoutSigning.setVisibility(View.VISIBLE);
            }
        });
    }

    //region FIREBASE AUTHENTICATION
    private void handleFacebookAccessToken(AccessToken token) {
        // Converts the Facebook token string into a Firebase credential; a failed sign-in returns
        // to the login button.
        AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());
        mAuth.signInWithCredential(credential).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (!task.isSuccessful()) {
                    showLoginButton();
                } else {
                    NearbyFirebase.getInstance().fetchUserDataFromServer(new OnFetchUserInfoListener() {
                        @Override
                        public void onCompleted(User user) {
                            if (user != null) {
                                onLoginSuccess();
                            } else {
                                // First sign-in with no user record: the record is filled from
                                // Facebook info, then login proceeds; if that fails the user is
                                // sent back to the login button.
                                NearbyFirebase.getInstance().updateInfoByFacebookInfo(new OnUpdateInfoListener() {
                                    @Override
                                    public void onSuccess() {
                                        onLoginSuccess();
                                    }

                                    @Override
                                    public void onFailed() {
                                        showLoginButton();
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
    }
    //endregion
}
