// Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): a Graph request answered
// from the account file.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class GraphRequest {
    private final AccessToken accessToken;
    private final String graphPath;
    private final Callback callback;

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
                        Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.callback = callback;
    }

    /**
     * Answers on the main thread: "/me" gives the logged-in account's fields, anything else an
     * error.
     */
    public void executeAsync() {
        JSONObject account = FacebookAccount.read();
        final GraphResponse response;
        if (accessToken != null && account != null && graphPath.equals("/me")) {
            response = new GraphResponse(account, null);
        } else {
            response = new GraphResponse(null, new FacebookException("Unknown object " + graphPath));
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(response);
            }
        });
    }
}
