// Stand-in for Firebase Authentication (a sign-in service, not rebuilt here): a Facebook token
// signs in as a user whose id is made from the token.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FirebaseAuth {
    private static FirebaseAuth instance;
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * The same token gives the same uid, of letters and digits only; an empty token fails.
     */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        if (credential.token == null || credential.token.isEmpty()) {
            source.setException(new IllegalArgumentException("Empty token"));
        } else {
            String uid = UUID.nameUUIDFromBytes(credential.token.getBytes(StandardCharsets.UTF_8)).toString();
            currentUser = new FirebaseUser(uid.replace("-", ""));
            source.setResult(new AuthResult());
        }
        return source.getTask();
    }

    public void signOut() {
        currentUser = null;
    }
}
